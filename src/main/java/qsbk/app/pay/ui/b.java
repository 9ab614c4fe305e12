/*
 * A full-screen dialog for one purchase. It shows the amount mMv, the price after the selected
 * coupon and, when coupons are allowed and present, a coupon line that steps through them on each
 * tap. mCouponIndex is the only selection state, and both getCoupon and showCoupon read it. Paying
 * hands the undiscounted price and the chosen coupon, or null, to PayActivity.toPay, then closes
 * the dialog.
 */
package qsbk.app.pay.ui;

import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;
import qsbk.app.doll.model.a;

/**
 * The pay dialog: price, amount, a coupon choice (a tap cycles through none and each coupon) and
 * the pay button, which hands the price and coupon to PayActivity.toPay.
 */
public class b extends BaseDialog {
    private final DecimalFormat mDecimalFormat = new DecimalFormat("#.##");
    private PayActivity mPayActivity;
    private double mPrice;
    private float mMv;
    private ArrayList<a> mCoupons;
    /**
     * -1 means no coupon; values from 0 to size-1 index into mCoupons.
     */
    private int mCouponIndex = -1;
    private TextView tvPrice, tvCoupon;

    public b(PayActivity payActivity, double price, float mv, boolean canUseCoupon, ArrayList<a> coupons) {
        super(payActivity, R.style.SimpleDialog_Fullscreen);
        mPayActivity = payActivity;
        mPrice = price;
        mMv = mv;
        // When coupons are barred or the list is null, an empty list is used, so the coupon line
        // stays hidden and the index stays at -1.
        mCoupons = canUseCoupon && coupons != null ? coupons : new ArrayList<a>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pay_dialog;
    }

    @Override
    protected void initView() {
        tvPrice = $(R.id.tv_price);
        tvCoupon = $(R.id.tv_coupon);
        ((TextView) $(R.id.tv_mv)).setText("支付金额 ¥" + mDecimalFormat.format(mMv));
        if (!mCoupons.isEmpty()) {
            tvCoupon.setVisibility(View.VISIBLE);
            tvCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With two coupons, taps move the index 0, 1, -1, 0 and so on, so "no coupon"
                    // is one stop in the cycle.
                    mCouponIndex = mCouponIndex + 1 < mCoupons.size() ? mCouponIndex + 1 : -1;
                    showCoupon();
                }
            });
        }
        findViewById(R.id.btn_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPrice goes out undiscounted alongside the coupon; the reduced price exists only
                // in tvPrice.
                mPayActivity.toPay(mPrice, getCoupon());
                dismiss();
            }
        });
    }

    @Override
    protected void initData() {
        showCoupon();
    }

    private a getCoupon() {
        return mCouponIndex < 0 ? null : mCoupons.get(mCouponIndex);
    }

    private void showCoupon() {
        a coupon = getCoupon();
        // The shown price never drops below zero: a price of 5 with a coupon of 8 gives max(0, -3)
        // and shows ¥0.
        tvPrice.setText("¥" + mDecimalFormat.format(coupon == null ? mPrice : Math.max(0, mPrice - coupon.amount)));
        tvCoupon.setText(coupon == null ? "不使用优惠券（点击切换）"
                : coupon.title + " -¥" + mDecimalFormat.format(coupon.amount) + "（点击切换）");
    }
}
