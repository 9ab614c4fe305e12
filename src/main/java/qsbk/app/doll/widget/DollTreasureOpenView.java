/*
 * A frame that shows a treasure's coin count and message when bound and hides itself again when
 * tapped anywhere.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import qsbk.app.doll.R;
import qsbk.app.doll.model.az;

/**
 * Root of the stub_treasure layout: shows the reward of an opened treasure; a tap closes it.
 */
public class DollTreasureOpenView extends FrameLayout {

    private TextView tvCoin;
    private TextView tvMessage;

    public DollTreasureOpenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up in onFinishInflate because the children exist only once inflation is done; a
        // call to bind before then would find null views.
        tvCoin = (TextView) findViewById(R.id.tv_treasure_coin);
        tvMessage = (TextView) findViewById(R.id.tv_treasure_message);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doOnClick();
            }
        });
    }

    public void bind(az treasure) {
        // For example, a coin of 50 shows as "+50金币".
        tvCoin.setText("+" + treasure.coin + "金币");
        tvMessage.setText(treasure.message);
        setVisibility(View.VISIBLE);
    }

    public void doOnClick() {
        setVisibility(View.GONE);
    }
}
