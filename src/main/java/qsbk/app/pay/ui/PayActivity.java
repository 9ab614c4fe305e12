/*
 * Fetches the pay items, coupons, balance and card fields with one GET and builds a DiamondAdapter
 * from them. The adapter fills a 6-column grid, and the span lookup sizes each row by the
 * adapter's view type. toPay is called from the pay dialog. It POSTs the formatted price, the
 * coupon id and the adapter's chosen item, and shows a waiting dialog for as long as the request
 * runs. It writes whether the payment went through into the status text, and on success it runs
 * loadItems again so the balance and cards are rebuilt.
 */
package qsbk.app.pay.ui;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.core.model.e;
import qsbk.app.core.net.b_2;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.ac;
import qsbk.app.doll.R;
import qsbk.app.doll.model.a;
import qsbk.app.pay.a.DiamondAdapter;

/**
 * The pay screen: a grid of 6 spans holding the balance header (6), the cards (3, two a row) and
 * the items (2, three a row). The pay dialog calls toPay.
 */
public class PayActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private TextView mPayStatusTv;
    /**
     * Stays null until the first load succeeds, and each later successful load replaces it with a
     * new adapter.
     */
    private DiamondAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("充值");
        mPayStatusTv = $(R.id.tv_pay_status);
        mRecyclerView = $(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 6);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup is only consulted during layout, which needs an adapter, and mAdapter
                // is assigned before setAdapter, so it is not null here.
                int type = mAdapter.getItemViewType(position);
                // Any view type other than 0 or 1 falls into the 2-span case.
                return type == 0 ? 6 : (type == 1 ? 3 : 2);
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void initData() {
        loadItems();
    }

    private void loadItems() {
        b_2.getInstance().get("https://api.claw.example/v1/pay/items", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(qsbk.app.core.net.b.a response) {
                JSONObject json = response.getParent();
                ArrayList<e> items = response.getResponse("items", new TypeToken<ArrayList<e>>() {
                });
                ArrayList<a> coupons = response.getResponse("coupons", new TypeToken<ArrayList<a>>() {
                });
                // When a key is missing, optLong and optInt give 0 and optString gives an empty
                // string, so a sparse answer still builds the screen.
                long balance = json.optLong("balance");
                // A new adapter on every load means a reload after payment replaces the grid's
                // data as a whole instead of patching it.
                mAdapter = new DiamondAdapter(PayActivity.this, items, balance, 0, coupons);
                // setCardNum does not notify, so it goes before the adapter is set.
                mAdapter.setCardNum(json.optInt("card_num"));
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.setBalance(balance, json.optInt("card_day"), json.optInt("card_type"),
                        json.optString("card_desc"), json.optString("card_color"));
            }

            @Override
            public void onFailed(int code, String msg) {
                // A failed load leaves any earlier adapter in place, or an empty grid on the first
                // load.
                ac.Short(msg);
            }
        });
    }

    public void toPay(double price, final a coupon) {
        // The pattern "#.##" keeps at most two decimals and drops trailing zeros. For example, 6.0
        // becomes "6" and 6.499 becomes "6.5".
        final String priceText = new DecimalFormat("#.##").format(price);
        b_2.getInstance().post("https://api.claw.example/v1/pay/order", new qsbk.app.core.net.a_2() {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("price", priceText);
                // When no coupon is chosen, "0" is sent as the coupon id.
                params.put("coupon_id", coupon != null ? String.valueOf(coupon.id) : "0");
                // The adapter's pick is read when the request builds its params, not when toPay is
                // called.
                params.put("item", String.valueOf(mAdapter.getToPayItem()));
                return params;
            }

            @Override
            public void onPreExecute() {
                showSavingDialog("正在支付");
            }

            @Override
            public void onSuccess(qsbk.app.core.net.b.a response) {
                // Only the value 1 counts as paid; any other value shows the not-complete text.
                boolean paid = response.getSimpleDataInt("paid") == 1;
                String text = paid ? "支付成功" : "支付未完成";
                mPayStatusTv.setText(text);
                mPayStatusTv.setVisibility(View.VISIBLE);
                ac.Short(text);
                if (paid) {
                    loadItems();
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                ac.Short(msg);
            }

            @Override
            public void onFinished() {
                // In CoreTest's log, onFinished follows both a success and a failure, so the
                // waiting dialog opened in onPreExecute is closed either way.
                hideSavingDialog();
            }
        });
    }
}
