package qsbk.app.doll.ui;

import android.widget.TextView;

import qsbk.app.core.ui.base.BaseActivity;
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
        ((TextView) $(R.id.tv_content)).setText("暂无优惠券");
    }

    @Override
    protected void initData() {
    }
}
