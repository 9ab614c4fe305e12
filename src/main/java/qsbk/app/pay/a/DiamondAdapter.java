/*
 * Fills a pay screen list with one balance header row, then mCardNum card rows, then product rows;
 * card and product rows both read mItems at index position minus one. The header shows the balance
 * plus the card state stored by setBalance, over either a loaded image or a plain rounded
 * background. Card rows get margins for two columns and product rows margins for three, chosen
 * from the row position. Tapping a card or product records mToPayItem and opens a b dialog built
 * from that entry's price, mv value, cu flag and the coupon list. setCardNum decides where card
 * rows end but triggers no refresh itself.
 */
package qsbk.app.pay.a;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import qsbk.app.core.model.e;
import qsbk.app.core.utils.ad;
import qsbk.app.core.utils.f;
import qsbk.app.doll.R;
import qsbk.app.doll.a_2;
import qsbk.app.doll.b_2;
import qsbk.app.doll.model.a;
import qsbk.app.pay.ui.PayActivity;
import qsbk.app.pay.ui.b;

public class DiamondAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the context for inflating every row and as the owner of each payment dialog.
     */
    private PayActivity payActivity;
    /**
     * Card entries come first (the first mCardNum of them), product entries after; row n reads
     * mItems.get(n - 1) because row 0 is the header.
     */
    private ArrayList<e> mItems;
    private long balance;
    /**
     * These card fields are read only when the header row is bound and are replaced together by
     * setBalance.
     */
    private int cardDay, cardType;
    private String cardDesc, cardColor;
    private int payType;
    /**
     * Handed unchanged to every dialog opened from a card or product tap.
     */
    private ArrayList<a> mCoupons;
    /**
     * Count of leading mItems entries drawn as cards; it stays 0 until setCardNum, so every row
     * after the header is then a product row.
     */
    private int mCardNum;

    public static class BalanceViewHolder extends RecyclerView.ViewHolder {
        public View bg_balance;
        public SimpleDraweeView iv_bg_balance;
        public TextView tv_balance, tv_balance_text, tv_pay_card_time, tv_pay_card_describe;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            bg_balance = itemView.findViewById(R.id.bg_balance);
            iv_bg_balance = (SimpleDraweeView) itemView.findViewById(R.id.iv_bg_balance);
            tv_balance = (TextView) itemView.findViewById(R.id.tv_balance);
            tv_balance_text = (TextView) itemView.findViewById(R.id.tv_balance_text);
            tv_pay_card_time = (TextView) itemView.findViewById(R.id.tv_pay_card_time);
            tv_pay_card_describe = (TextView) itemView.findViewById(R.id.tv_pay_card_describe);
        }
    }

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView iv_card_photo;
        public TextView tv_money;

        public CardViewHolder(View itemView) {
            super(itemView);
            tv_money = (TextView) itemView.findViewById(R.id.tv_money);
            iv_card_photo = (SimpleDraweeView) itemView.findViewById(R.id.iv_card_photo);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView iv_gold_icon;
        public TextView tv_num, tv_money, tv_addition, tv_discount;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_money = (TextView) itemView.findViewById(R.id.tv_money);
            tv_addition = (TextView) itemView.findViewById(R.id.tv_addition);
            tv_discount = (TextView) itemView.findViewById(R.id.tv_discount);
            iv_gold_icon = (SimpleDraweeView) itemView.findViewById(R.id.iv_gold_icon);
        }
    }

    /**
     * Keeps the given lists by reference, so later changes to them appear at the next bind; card
     * fields start at 0 or null, so the header shows no card text until setBalance.
     */
    public DiamondAdapter(PayActivity payActivity, ArrayList<e> items, long balance, int payType, ArrayList<a> mCoupons) {
        this.payActivity = payActivity;
        mItems = items;
        this.balance = balance;
        this.payType = payType;
        this.mCoupons = mCoupons;
    }

    private final int TYPE_BALANCE = 0;
    private final int TYPE_CARD = 1;
    private final int TYPE_ITEM = 2;

    /**
     * With mCardNum 2 and eight entries, row 0 is the header, rows 1 and 2 are cards, and rows 3
     * to 8 are products.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_BALANCE;
        } else if (position <= mCardNum) {
            return TYPE_CARD;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Prints at most two decimals and drops trailing zeros, so 6.0 shows as "6" and 6.5 as "6.5".
     */
    private final DecimalFormat mDecimalFormat = new DecimalFormat("#.##");

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_BALANCE) {
            final View view = LayoutInflater.from(payActivity).inflate(R.layout.pay_diamond_balance_item, parent, false);
            return new BalanceViewHolder(view);
        } else if (viewType == TYPE_CARD) {
            final View view = LayoutInflater.from(payActivity).inflate(R.layout.pay_diamond_card, parent, false);
            return new CardViewHolder(view);
        } else {
            final View view = LayoutInflater.from(payActivity).inflate(R.layout.pay_diamond_item, parent, false);
            return new ItemViewHolder(view);
        }
    }

    private String TAG = DiamondAdapter.class.getSimpleName();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Each branch resets every view it may change, because holders are reused for other rows
        // of the same type.
        if (holder instanceof CardViewHolder) {
            final e diamond = mItems.get(position - 1);
            final CardViewHolder cardHolder = (CardViewHolder) holder;
            // A card missing its text template or image URL is hidden rather than drawn half
            // empty.
            if (!TextUtils.isEmpty(diamond.ct) && !TextUtils.isEmpty(diamond.pu)) {
                cardHolder.itemView.setVisibility(View.VISIBLE);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) cardHolder.itemView.getLayoutParams();
                // Odd rows get the wider left margin and even rows the wider right one, so
                // neighbouring cards form a two-column grid with a 10dp outer edge and 5dp each
                // side of the gap.
                if (position % 2 == 1) {
                    layoutParams.leftMargin = ad.dp2Px(10);
                    layoutParams.rightMargin = ad.dp2Px(5);
                    layoutParams.bottomMargin = ad.dp2Px(10);
                } else {
                    layoutParams.leftMargin = ad.dp2Px(5);
                    layoutParams.rightMargin = ad.dp2Px(10);
                    layoutParams.bottomMargin = ad.dp2Px(10);
                }
                cardHolder.itemView.setLayoutParams(layoutParams);
                // The "$" mark in the template is replaced by the formatted price, so a template
                // "$ yuan" with price 30 reads "30 yuan".
                cardHolder.tv_money.setText(diamond.ct.replace("$",mDecimalFormat.format(diamond.pr)));
                b_2.loadImage(cardHolder.iv_card_photo, diamond.pu);

                cardHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A card tap stores 0 rather than a row position, so getToPayItem cannot
                        // tell cards from "no product chosen".
                        mToPayItem = 0;
                        // mv must be a numeric string; Float.parseFloat throws on anything else,
                        // and the dialog is then never shown.
                        b dialog = new b(payActivity, diamond.pr, Float.parseFloat(diamond.mv), diamond.cu == 1, mCoupons);
                        dialog.show();
                    }
                });
            } else {
                cardHolder.itemView.setVisibility(View.GONE);
            }
        } else if (holder instanceof ItemViewHolder) {
            final e diamond = mItems.get(position - 1);
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemHolder.itemView.getLayoutParams();
            // Positions are counted from after the last card, so with mCardNum 2, row 3 gives 1
            // (left column, 12dp outside), row 4 gives 2 (middle, 7dp both sides) and row 5 gives
            // 0 (right column).
            if ((position - mCardNum) % 3 == 1) {
                layoutParams.leftMargin = ad.dp2Px(12);
                layoutParams.rightMargin = ad.dp2Px(3);
                layoutParams.bottomMargin = ad.dp2Px(10);
            } else if ((position - mCardNum) % 3 == 2) {
                layoutParams.leftMargin = ad.dp2Px(7);
                layoutParams.rightMargin = ad.dp2Px(7);
                layoutParams.bottomMargin = ad.dp2Px(10);
            } else {
                layoutParams.leftMargin = ad.dp2Px(3);
                layoutParams.rightMargin = ad.dp2Px(12);
                layoutParams.bottomMargin = ad.dp2Px(10);
            }
            itemHolder.itemView.setLayoutParams(layoutParams);
            // Shows the total granted: the base count plus the extra, e.g. 600 plus 60 shows
            // "660".
            itemHolder.tv_num.setText(String.valueOf(diamond.cn + diamond.ce));
            itemHolder.tv_money.setText("¥" + mDecimalFormat.format(diamond.pr));
            // Odd user ids, unless the AB test value is 2, see the struck-through higher price;
            // everyone else sees the bonus percentage label instead.
            if(a_2.getInstance().getUserId()%2!=0 && f.instance().getABTest() != 2){//AB测试
                if (diamond.ce > 0) {
                    // The crossed-out price adds the extra count at 100 per unit of money, so
                    // price 6 with an extra of 60 shows "¥6.6".
                    itemHolder.tv_discount.setText("¥"+mDecimalFormat.format(diamond.pr + (diamond.ce / 100F)));
                    // setFlags replaces all paint flags with strike-through alone, which is why
                    // anti-aliasing is switched back on just after.
                    itemHolder.tv_discount.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    itemHolder.tv_discount.getPaint().setAntiAlias(true);
                    itemHolder.tv_discount.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.tv_discount.setVisibility(View.GONE);
                }
                // Hidden here so a holder that last showed the other branch drops its bonus label.
                itemHolder.tv_addition.setVisibility(View.GONE);
            }else{
                if (!TextUtils.isEmpty(diamond.cd)) {
                    // The bonus is the extra as a rounded share of the base count, e.g. 60 extra
                    // on 600 base gives "多送10%".
                    itemHolder.tv_addition.setText(String.format("多送%d%%", Math.round((float) (diamond.ce * 100L) / diamond.cn)));
                    itemHolder.tv_addition.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.tv_addition.setVisibility(View.GONE);
                }
                itemHolder.tv_discount.setVisibility(View.GONE);
            }
            b_2.loadImage(itemHolder.iv_gold_icon, diamond.pu);

            itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tapped row position, not the mItems index, which is one lower.
                    mToPayItem = position;
                    b dialog = new b(payActivity, diamond.pr, Float.parseFloat(diamond.mv), diamond.cu == 1, mCoupons);
                    dialog.show();
                }
            });
        } else if (holder instanceof BalanceViewHolder) {
            final BalanceViewHolder balanceHolder = (BalanceViewHolder) holder;
            // Both card lines start hidden and are shown again only when cardType is positive and
            // their own data is present.
            balanceHolder.tv_balance.setText(String.valueOf(balance));
            balanceHolder.tv_pay_card_time.setVisibility(View.GONE);
            balanceHolder.tv_pay_card_describe.setVisibility(View.GONE);
            if (cardType > 0) {
                if (!TextUtils.isEmpty(cardDesc)) {
                    balanceHolder.tv_pay_card_describe.setVisibility(View.VISIBLE);
                    balanceHolder.tv_pay_card_describe.setText(cardDesc);
                    if (!TextUtils.isEmpty(cardColor)) {
                        // Color.parseColor throws IllegalArgumentException for strings it cannot
                        // read, such as a hex value without "#".
                        balanceHolder.tv_pay_card_describe.setTextColor(Color.parseColor(cardColor));
                    }
                }
                if (cardDay > 0) {
                    balanceHolder.tv_pay_card_time.setVisibility(View.VISIBLE);
                    // Shows the remaining days only for a positive count; 0 or below leaves the
                    // line hidden.
                    balanceHolder.tv_pay_card_time.setText(String.format("剩余%s天", cardDay));
                }
            }
            // The background image is looked up by card type as a string, so type 0 also gets a
            // lookup.
            String url = f.instance().getPayCardBg(String.valueOf(cardType));
            if (!TextUtils.isEmpty(url)) {
                // With an image the plain background is cleared and both balance texts turn white
                // to stand out on it.
                balanceHolder.bg_balance.setBackgroundResource(R.color.transparent);
                balanceHolder.iv_bg_balance.setVisibility(View.VISIBLE);
                b_2.loadImage(balanceHolder.iv_bg_balance, url);
                balanceHolder.tv_balance.setTextColor(Color.parseColor("#FFFFFF"));
                balanceHolder.tv_balance_text.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                // Without an image the header falls back to a light rectangle with 4dp corners,
                // dark text and the image view hidden.
                GradientDrawable gradientDrawable = new GradientDrawable();//创建drawable
                gradientDrawable.setCornerRadius(ad.dp2Px(4));
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setColor(Color.parseColor("#FFFBEB"));
                balanceHolder.bg_balance.setBackground(gradientDrawable);
                balanceHolder.tv_balance.setTextColor(Color.parseColor("#20201B"));
                balanceHolder.tv_balance_text.setTextColor(Color.parseColor("#20201B"));
                balanceHolder.iv_bg_balance.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the entry count, for the header row at position 0.
        return mItems.size() + 1;
    }

    public void setBalance(long balance, int cardDay, int cardType, String cardDesc, String cardColor) {
        this.balance = balance;
        this.cardDay = cardDay;
        this.cardType = cardType;
        this.cardDesc = cardDesc;
        this.cardColor = cardColor;
        // Redraws every row, not just the header, since all values are read during binding.
        notifyDataSetChanged();
    }

    /**
     * Only stores the count; rows already bound keep their old view type until the adapter is
     * notified of a change.
     */
    public void setCardNum(int num) {
        this.mCardNum = num;
    }

    public int getCardNum(){
        return mCardNum;
    }

    /**
     * 0 until a product is tapped, and reset to 0 by a card tap; otherwise the adapter position of
     * the last tapped product row.
     */
    private int mToPayItem = 0;

    /**
     * Lets the screen read which row opened the latest dialog; subtract one to index mItems.
     */
    public int getToPayItem() {
        return mToPayItem;
    }
}
