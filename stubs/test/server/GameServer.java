// Stands in for the game's server (accounts, the WeChat sign-in server's code-to-token answer, dolls,
// catches, sign-in days, treasure, pay items and orders, pages, images and the status socket): a small
// in-memory server on a loopback port (okhttp MockWebServer). Only the path of a request counts.
// Answers are computed from what it keeps: {"err":0,...} or {"err":-N,"err_msg":"..."}.
// It is also the billing stand-in: an order it is asked for stays unpaid.
package server;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class GameServer {

    // Kept in a field so that the quieter level holds (a logger is only weakly kept).
    private static final Logger LOG = Logger.getLogger(MockWebServer.class.getName());
    private static final int[] SIGN_COINS = {10, 10, 20, 20, 30, 30, 50};
    private static final int[] ITEM_PRICES = {6, 12, 30, 68, 128, 328};
    private static final Set<String> USER_PATHS = Set.of("/v1/doll/usersig", "/v1/doll/notice/unread",
            "/v1/doll/user/config", "/v1/doll/sign/list", "/v1/doll/sign", "/v1/doll/get/treasure",
            "/v1/doll/open/treasure", "/v1/push/user/bind", "/v1/doll/catch", "/v1/doll/share/reward",
            "/v1/pay/items", "/v1/pay/order");
    // name, price, detail
    private static final String[][] DOLLS = {
            {"粉色小熊", "10", "软软的粉色小熊，抱着睡觉刚刚好"},
            {"白色兔兔", "20", "长耳朵的白兔，毛茸茸的"},
            {"小黄鸭", "15", "洗澡时的好伙伴"},
            {"柴犬抱枕", "30", "笑眯眯的柴犬，可以当抱枕"},
            {"独角兽", "40", "彩虹鬃毛的独角兽"},
            {"企鹅宝宝", "50", "戴围巾的企鹅宝宝"}};

    static class Account {
        long id;
        String name, headurl, phone, password, openid, pushName, pushToken;
        int coins, inviteLeft = 50, signDays, tries, catches, unreadNotices = 1, unreadCoupons = 1;
        int cardType = 1, cardDays = 3;
        String lastSignDay;
        long treasureAt;
        final List<Map<String, Object>> coupons = new ArrayList<>();
        final Set<String> follows = new HashSet<>();
    }

    static class Doll {
        long id;
        String name, pic, detail;
        int price, status = 1;
        final List<Map<String, Object>> records = new ArrayList<>();
    }

    static class Round {
        long id, time;
        Account user;
        Doll doll;
        boolean caught, rewarded;
    }

    private final MockWebServer mServer = new MockWebServer();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random mRandom = new SecureRandom();
    private final List<WebSocket> mSockets = new CopyOnWriteArrayList<>();
    private String mBase;

    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<String, Account> mPhones = new HashMap<>();
    private final Map<String, Account> mOpenids = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();  // WeChat access token -> openid
    private final Map<String, String> mCodes = new HashMap<>();         // phone -> code it "sent"
    private final Set<String> mSuspects = new HashSet<>();              // phones/openids that must verify
    private final Map<String, String> mTickets = new HashMap<>();       // phone/openid -> valid ticket
    private final Map<String, String> mPushBinds = new HashMap<>();     // anonymous push token -> name
    private final List<Doll> mDolls = new ArrayList<>();
    private final Map<Long, Round> mRounds = new HashMap<>();
    private final List<Map<String, Object>> mOrders = new ArrayList<>();
    private long mNextUserId = 10001, mNextRoundId = 1, mNextOrderId = 1;

    private final WebSocketListener mSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mSockets.add(webSocket);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            mSockets.remove(webSocket);
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            mSockets.remove(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            mSockets.remove(webSocket);
        }
    };

    public GameServer start() {
        LOG.setLevel(Level.WARNING);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        try {
            mServer.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mBase = "http://127.0.0.1:" + mServer.getPort();
        for (int i = 0; i < DOLLS.length; i++) {
            Doll doll = new Doll();
            doll.id = i + 1;
            doll.name = DOLLS[i][0];
            doll.price = Integer.parseInt(DOLLS[i][1]);
            doll.detail = DOLLS[i][2];
            doll.pic = mBase + "/img/doll_" + doll.id + ".png";
            mDolls.add(doll);
        }
        return this;
    }

    /** The base address, the network setting the app uses. */
    public String url() {
        return mBase;
    }

    public void shutdown() {
        for (WebSocket socket : mSockets) {
            socket.close(1001, null); // cancel() needs a client call: none on this side
        }
        try {
            mServer.shutdown();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends the text to every open status socket; a 201 message changes that doll's status. */
    public void broadcast(String json) {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        if (message.has("type") && message.get("type").getAsInt() == 201) {
            synchronized (this) {
                Doll doll = doll(message.get("anchor_id").getAsLong());
                if (doll != null) {
                    doll.status = message.get("status").getAsInt();
                }
            }
        }
        for (WebSocket socket : mSockets) {
            socket.send(json);
        }
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        Map<String, String> p = params(request);
        String token = request.getHeader("token");
        Account me = token == null ? null : mTokens.get(token);
        switch (path) {
            case "/v1/doll/status":
                return new MockResponse().withWebSocketUpgrade(mSocketListener);
            case "/v1/doll/phone/getcode":
                return json(getCode(p.get("phone_number"), p.get("source")));
            case "/v1/doll/phone/signup":
                return json(signup(p));
            case "/v1/doll/phone/retrieve":
                return json(retrieve(p));
            case "/v1/doll/phone/signin":
                return json(phoneSignin(p));
            case "/captcha":
                return captcha(p.get("phone"));
            case "/sns/oauth2/access_token":
                return json(accessToken(p.get("code")));
            case "/v1/doll/signin":
                return json(wechatSignin(p));
            case "/v1/push/bind":
                return json(pushBind(p));
            case "/v1/doll/list":
                return json(dollList());
            case "/v1/doll/config":
                return json(ok("abtest", 1, "pay_card_bg", map("1", mBase + "/img/card_bg.png"),
                        "free_catch", "每天首次抓娃娃免费，新人还有3次免费机会，快来试试吧"));
            case "/v1/doll/version":
                return json(ok("version_code", 1, "version_name", "1.0.0", "desc", "当前版本",
                        "url", mBase + "/html/download.html"));
            case "/game/doll/catchrecord":
                return json(catchRecord(p.get("creatorId")));
            case "/v1/doll/sharetext":
                return json(shareText(p.get("round_id")));
            case "/v1/doll/web/recorddetail":
                return recordDetail(p.get("roundid"));
            default:
                break;
        }
        if (path.startsWith("/html/")) {
            return html(path.substring(6).replace(".html", ""), p.get("round"));
        }
        if (path.startsWith("/img/")) {
            return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(png(path.substring(5))));
        }
        boolean follow = path.startsWith("/v1/doll/user/") && path.endsWith("/follow");
        if (!follow && !USER_PATHS.contains(path)) {
            return json(err(-404, "没有这个接口: " + path)).setResponseCode(404);
        }
        if (me == null) {
            return json(err(-100, "请先登录"));
        }
        if (follow) {
            return json(follow(me, path.substring(14, path.length() - 7)));
        }
        switch (path) {
            case "/v1/doll/usersig":
                return json(ok("usersig", "sig_" + me.id + "_" + Long.toHexString(me.id * 2654435761L)));
            case "/v1/doll/notice/unread":
                return json(ok("count", me.unreadNotices, "coupon_count", me.coupons.size(),
                        "coupon_unread_count", me.unreadCoupons));
            case "/v1/doll/user/config":
                return json(userConfig(me));
            case "/v1/doll/sign/list":
                return json(signList(me));
            case "/v1/doll/sign":
                return json(sign(me));
            case "/v1/doll/get/treasure":
                return json(ok("countdown", treasureCountdown(me)));
            case "/v1/doll/open/treasure":
                return json(openTreasure(me));
            case "/v1/push/user/bind":
                return json(pushUserBind(me, p));
            case "/v1/doll/catch":
                return json(doCatch(me, p.get("id")));
            case "/v1/doll/share/reward":
                return json(shareReward(me, p.get("round_id")));
            case "/v1/pay/items":
                return json(payItems(me));
            default: // "/v1/pay/order"
                return json(order(me, p));
        }
    }

    // ---- accounts

    private Map<String, Object> getCode(String phone, String source) {
        if (isEmpty(phone)) {
            return err(-110, "请输入手机号");
        }
        boolean retrieve = "retrieve".equals(source);
        if (retrieve && !mPhones.containsKey(phone)) {
            return err(-103, "手机号未注册");
        }
        if (!retrieve && mPhones.containsKey(phone)) {
            return err(-102, "手机号已注册");
        }
        int digits = 4 + mRandom.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(mRandom.nextInt(10));
        }
        mCodes.put(phone, code.toString());
        System.out.println("[server] code for " + phone + ": " + code);
        return ok();
    }

    private Map<String, Object> signup(Map<String, String> p) {
        String phone = p.get("phone_number");
        Map<String, Object> verify = verify(phone, p.get("ticket"));
        if (verify != null) {
            return verify;
        }
        if (isEmpty(phone)) {
            return err(-110, "请输入手机号");
        }
        if (mPhones.containsKey(phone)) {
            return err(-102, "手机号已注册");
        }
        if (!checkCode(phone, p.get("ident_code"))) {
            return err(-104, "验证码错误");
        }
        Account account = newAccount("用户" + phone.substring(Math.max(0, phone.length() - 4)));
        account.phone = phone;
        account.password = p.get("password");
        mPhones.put(phone, account);
        return signedIn(account, true);
    }

    private Map<String, Object> retrieve(Map<String, String> p) {
        String phone = p.get("phone_number");
        Map<String, Object> verify = verify(phone, p.get("ticket"));
        if (verify != null) {
            return verify;
        }
        Account account = phone == null ? null : mPhones.get(phone);
        if (account == null) {
            return err(-103, "手机号未注册");
        }
        if (!checkCode(phone, p.get("ident_code"))) {
            return err(-104, "验证码错误");
        }
        account.password = p.get("password");
        return signedIn(account, false);
    }

    private Map<String, Object> phoneSignin(Map<String, String> p) {
        String phone = p.get("phone_number");
        Map<String, Object> verify = verify(phone, p.get("ticket"));
        if (verify != null) {
            return verify;
        }
        Account account = phone == null ? null : mPhones.get(phone);
        if (account == null) {
            return err(-103, "手机号未注册");
        }
        if (!account.password.equals(p.get("password"))) {
            mSuspects.add(phone);
            return err(-105, "密码错误");
        }
        return signedIn(account, false);
    }

    /** A wrong code marks the phone: its next try must verify. The code stays until it is used. */
    private boolean checkCode(String phone, String code) {
        if (code == null || !code.equals(mCodes.get(phone))) {
            mSuspects.add(phone);
            return false;
        }
        mCodes.remove(phone);
        return true;
    }

    /** Null when the account may go on; else the answer that asks for verification. */
    private Map<String, Object> verify(String key, String ticket) {
        if (key == null || !mSuspects.contains(key)) {
            return null;
        }
        if (ticket != null && ticket.equals(mTickets.get(key))) {
            mSuspects.remove(key);
            mTickets.remove(key);
            return null;
        }
        return ok("js_url", mBase + "/captcha?phone=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    private MockResponse captcha(String key) {
        String ticket = "t" + randomHex(8);
        mTickets.put(key, ticket);
        System.out.println("[server] ticket: " + ticket);
        return page("验证", "验证通过，ticket: " + ticket);
    }

    /**
     * Unlike WeChat's OAuth access_token endpoint, this stub ignores appid, secret and grant_type
     * and never rejects an unknown code. It also lets the same code be used any number of times,
     * whereas WeChat accepts each code only once. The openid is derived from the code, so the same
     * code always gives the same openid, while each call issues a new access token.
     */
    private Map<String, Object> accessToken(String code) {
        if (isEmpty(code)) {
            return err(-110, "缺少code");
        }
        String openid = "o" + Integer.toHexString(code.hashCode()) + Integer.toHexString(code.length());
        String accessToken = randomHex(16);
        mAccessTokens.put(accessToken, openid);
        // WeChat's answer also carries refresh_token and scope, and it reports failures as errcode
        // and errmsg. This stub returns neither of those fields: it adds err, and it uses err and
        // err_msg for failures.
        return ok("access_token", accessToken, "openid", openid, "expires_in", 7200);
    }

    private Map<String, Object> wechatSignin(Map<String, String> p) {
        String openid = p.get("openid");
        Map<String, Object> verify = verify(openid, p.get("ticket"));
        if (verify != null) {
            return verify;
        }
        if (isEmpty(openid) || !openid.equals(mAccessTokens.get(p.get("token")))) {
            if (openid != null) {
                mSuspects.add(openid);
            }
            return err(-101, "授权已失效，请重新登录");
        }
        Account account = mOpenids.get(openid);
        boolean isNew = account == null;
        if (isNew) {
            account = newAccount("微信用户" + openid.substring(Math.max(0, openid.length() - 4)));
            account.openid = openid;
            mOpenids.put(openid, account);
        }
        return signedIn(account, isNew);
    }

    private Account newAccount(String name) {
        Account account = new Account();
        account.id = mNextUserId++;
        account.name = name;
        account.headurl = mBase + "/img/avatar_" + account.id + ".png";
        account.treasureAt = SystemClock.elapsedRealtime() + 60 * 1000L;
        account.coupons.add(map("id", 1, "title", "新人优惠券", "amount", 2));
        return account;
    }

    private Map<String, Object> signedIn(Account account, boolean isNew) {
        String token = randomHex(16);
        mTokens.put(token, account);
        Map<String, Object> answer = ok("user", user(account), "token", token);
        if (isNew) {
            answer.put("newbee_package", map("times", 3, "message", "新人礼包：3次免费抓"));
        }
        return answer;
    }

    private static Map<String, Object> user(Account account) {
        return map("headurl", account.headurl, "name", account.name, "origin", 1,
                "origin_id", account.id, "is_follow", false);
    }

    private Map<String, Object> pushBind(Map<String, String> p) {
        String token = p.get("push_token");
        if (token != null && mPushBinds.containsKey(token)) {
            return err(-804, "已绑定");
        }
        mPushBinds.put(token, p.get("push_name"));
        System.out.println("[server] push bind: " + token);
        return ok();
    }

    private Map<String, Object> pushUserBind(Account me, Map<String, String> p) {
        String token = p.get("push_token");
        if (token != null && token.equals(me.pushToken)) {
            return err(-804, "已绑定");
        }
        me.pushToken = token;
        me.pushName = p.get("push_name");
        System.out.println("[server] push user bind: " + token + " (user " + me.id + ")");
        return ok();
    }

    private Map<String, Object> follow(Account me, String id) {
        if (!me.follows.add(id)) {
            return err(-1, "已关注");
        }
        return ok();
    }

    // ---- per user

    private Map<String, Object> userConfig(Account me) {
        return ok("new_user", me.catches == 0 ? 1 : 0, "doll_record", me.catches > 0 ? 1 : 0,
                "first_charge", 0, "first_charge_url", mBase + "/html/first_charge.html",
                "charge_hint_new", "首充6元得60金币，再送3次免费抓",
                "charge_hint_month", "月卡每天登录领取金币", "charge_hint_min", 10,
                "app_open", map("url", mBase + "/html/start_up.html", "impression", 1));
    }

    private Map<String, Object> signList(Account me) {
        boolean signedToday = LocalDate.now().toString().equals(me.lastSignDay);
        int done = me.signDays == 7 && !signedToday ? 0 : me.signDays;
        List<Map<String, Object>> days = new ArrayList<>();
        for (int day = 1; day <= 7; day++) {
            days.add(map("day", day, "coin", SIGN_COINS[day - 1], "signed", day <= done ? 1 : 0));
        }
        return ok("is_sign", signedToday ? 1 : 0, "invite_left", me.inviteLeft, "sign_list", days,
                "today", signedToday ? done : done + 1);
    }

    private Map<String, Object> sign(Account me) {
        String today = LocalDate.now().toString();
        if (today.equals(me.lastSignDay)) {
            return err(-201, "今天已经签到过了");
        }
        if (me.signDays == 7) {
            me.signDays = 0;
        }
        me.signDays++;
        me.lastSignDay = today;
        int coin = SIGN_COINS[me.signDays - 1];
        me.coins += coin;
        return ok("coin", coin, "message", "签到成功，获得" + coin + "金币");
    }

    private long treasureCountdown(Account me) {
        long left = me.treasureAt - SystemClock.elapsedRealtime();
        return left <= 0 ? 0 : (left + 999) / 1000;
    }

    private Map<String, Object> openTreasure(Account me) {
        if (treasureCountdown(me) > 0) {
            return err(-301, "宝箱还没到开启时间");
        }
        int coin = 5 + mRandom.nextInt(16);
        me.coins += coin;
        me.treasureAt = SystemClock.elapsedRealtime() + 600 * 1000L;
        return ok("coin", coin, "message", "恭喜获得" + coin + "金币", "next_duration", 600);
    }

    private Map<String, Object> doCatch(Account me, String id) {
        Doll doll = id == null ? null : doll(parseLong(id));
        if (doll == null) {
            return err(-2001, "娃娃不存在");
        }
        Round round = new Round();
        round.id = mNextRoundId++;
        round.user = me;
        round.doll = doll;
        round.time = System.currentTimeMillis();
        round.caught = ++me.tries % 3 == 0;
        mRounds.put(round.id, round);
        if (!round.caught) {
            int progress = me.tries % 3;
            return ok("round_id", round.id, "caught", 0, "send_coin", map("countdown", 3600,
                    "progress", progress, "all", 3, "tips", "再抓" + (3 - progress) + "次送币", "active", 1));
        }
        me.catches++;
        doll.records.add(0, map("name", me.name, "headurl", me.headurl,
                "time", new SimpleDateFormat("MM-dd HH:mm").format(new Date(round.time)), "pic", doll.pic));
        return ok("round_id", round.id, "caught", 1, "name", doll.name, "pic", doll.pic,
                "detail", doll.detail, "transform_type", doll.price >= 30 ? 1 : 0);
    }

    private Map<String, Object> shareText(String roundId) {
        Round round = round(roundId);
        if (round == null) {
            return err(-3100, "没有这局游戏");
        }
        return ok("share_reward", "分享可得10金币",
                "share_redirect_url", mBase + "/html/share.html?round=" + round.id,
                "share_title", "我在抓娃娃抓到了$",
                "share_text", round.user.name + "抓到了" + round.doll.name + "，快来一起抓吧",
                "share_pic_url", round.doll.pic);
    }

    private Map<String, Object> shareReward(Account me, String roundId) {
        Round round = round(roundId);
        if (round == null) {
            return err(-3100, "没有这局游戏");
        }
        if (round.rewarded) {
            return err(-3201, "已领取");
        }
        round.rewarded = true;
        me.coins += 10;
        return ok("tip", "分享成功，获得10金币");
    }

    private Map<String, Object> payItems(Account me) {
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(map("ct", "$元周卡", "pu", mBase + "/img/card_week.png", "pr", 30, "mv", "30",
                "cu", 1, "cn", 300, "ce", 0, "cd", "每天再领10金币"));
        items.add(map("ct", "$元月卡", "pu", mBase + "/img/card_month.png", "pr", 68, "mv", "68",
                "cu", 1, "cn", 680, "ce", 0, "cd", "每天再领20金币"));
        for (int i = 0; i < ITEM_PRICES.length; i++) {
            int price = ITEM_PRICES[i];
            int count = price * 100;
            int percent = i * 5;
            items.add(map("ct", "", "pu", mBase + "/img/coin_" + (i + 1) + ".png", "pr", price,
                    "mv", String.valueOf(price), "cu", 1, "cn", count, "ce", count * percent / 100,
                    "cd", percent > 0 ? "多送" + percent + "%" : ""));
        }
        return ok("items", items, "card_num", 2, "balance", me.coins, "card_day", me.cardDays,
                "card_type", me.cardType, "card_desc", "周卡体验中，还剩" + me.cardDays + "天",
                "card_color", "#FF6F61", "coupons", me.coupons);
    }

    private Map<String, Object> order(Account me, Map<String, String> p) {
        long id = mNextOrderId++;
        mOrders.add(map("order_id", id, "user", me.id, "price", p.get("price"),
                "coupon_id", p.get("coupon_id"), "item", p.get("item"), "paid", 0));
        return ok("order_id", id, "paid", 0);
    }

    // ---- shared

    private Map<String, Object> dollList() {
        List<Map<String, Object>> dolls = new ArrayList<>();
        for (Doll doll : mDolls) {
            dolls.add(map("id", doll.id, "source", 1, "name", doll.name, "pic", doll.pic,
                    "price", doll.price, "status", doll.status, "share", map("url", mBase + "/html/share.html?doll=" + doll.id,
                    "title", doll.name, "caption", "快来和我一起抓" + doll.name, "imageUrl", doll.pic)));
        }
        return ok("dolls", dolls);
    }

    private Map<String, Object> catchRecord(String creatorId) {
        Doll doll = creatorId == null ? null : doll(parseLong(creatorId));
        if (doll == null) {
            return err(-2001, "娃娃不存在");
        }
        return ok("msg", doll.records);
    }

    private MockResponse recordDetail(String roundId) {
        Round round = round(roundId);
        if (round == null) {
            return page("游戏详情", "没有这局游戏");
        }
        return page("游戏详情", round.user.name + (round.caught ? " 抓到了 " : " 没抓到 ") + round.doll.name
                + "，" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(round.time)));
    }

    private MockResponse html(String name, String roundId) {
        switch (name) {
            case "dollPolicy":
                return page("用户协议", "使用本应用即表示你同意本协议：文明游戏，不得作弊。");
            case "first_charge":
                return page("首充礼包", "首次充值6元即得60金币，再送3次免费抓。");
            case "start_up":
                return page("今日活动", "今天抓中任意娃娃，额外送10金币。");
            case "share":
                Round round = round(roundId);
                return page("分享", round == null ? "快来抓娃娃" : round.user.name + "抓到了" + round.doll.name);
            default:
                return page(name, name);
        }
    }

    private Doll doll(long id) {
        for (Doll doll : mDolls) {
            if (doll.id == id) {
                return doll;
            }
        }
        return null;
    }

    private Round round(String roundId) {
        return roundId == null ? null : mRounds.get(parseLong(roundId));
    }

    // ---- forms

    private MockResponse json(Map<String, Object> answer) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(mGson.toJson(answer));
    }

    private static MockResponse page(String title, String text) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                        + title + "</h3><p>" + text + "</p></body></html>");
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> answer = map("err", 0);
        answer.putAll(map(keysAndValues));
        return answer;
    }

    private static Map<String, Object> err(int code, String msg) {
        return map("err", code, "err_msg", msg);
    }

    /** Query params, then the form body's. */
    private static Map<String, String> params(RecordedRequest request) {
        Map<String, String> params = new HashMap<>();
        HttpUrl url = request.getRequestUrl();
        for (String name : url.queryParameterNames()) {
            params.put(name, url.queryParameter(name));
        }
        String body = request.getBody().readUtf8();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private String randomHex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format("%02x", mRandom.nextInt(256)));
        }
        return hex.toString();
    }

    /** A 64x64 solid PNG whose colour comes from the name. */
    static byte[] png(String name) {
        int hash = name.hashCode();
        byte[] rgb = {(byte) (0x60 | hash >> 16 & 0x9f), (byte) (0x60 | hash >> 8 & 0x9f), (byte) (0x60 | hash & 0x9f)};
        byte[] raw = new byte[64 * (1 + 64 * 3)];
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                System.arraycopy(rgb, 0, raw, y * (1 + 64 * 3) + 1 + x * 3, 3);
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(idat);
            deflater.write(raw);
            deflater.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(data, "IHDR", new byte[]{0, 0, 0, 64, 0, 0, 0, 64, 8, 2, 0, 0, 0});
            chunk(data, "IDAT", idat.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(DataOutputStream data, String type, byte[] bytes) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(bytes);
        data.writeInt(bytes.length);
        data.write(typeBytes);
        data.write(bytes);
        data.writeInt((int) crc.getValue());
    }
}
