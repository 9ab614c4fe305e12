/*
 * Shows a title and one line with the coupon count stored in preferences under "coupon_count", or
 * 0 when it is unset. Nothing is fetched, so initData stays empty.
 */
package qsbk.app.doll.ui;

import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.core.utils.u;
import qsbk.app.doll.R;

/** Coupons of the account (opened from the coupon push). */
public class CouponActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doll_simple;
    }

    @Override
    protected void initView() {
        setUp();
        setTitle("优惠券");
        ((TextView) $(R.id.tv_content)).setText("共" + u.instance().getInt("coupon_count", 0) + "张优惠券");
    }

    @Override
    protected void initData() {
    }
}
