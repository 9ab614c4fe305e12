/*
 * Builds the sign list from a response the caller passes to bindData, one TextView row per entry,
 * and signs in for today through a request of its own. A successful sign posts "sign_success" and
 * then dismisses, and the dismiss listener posts "sign_dismiss", so a success gives both events in
 * that order while any other close gives only "sign_dismiss". bindData reads llSignList, which
 * initView sets.
 */
package qsbk.app.doll.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.core.utils.ac;
import qsbk.app.core.widget.BaseDialog;
import qsbk.app.doll.R;
import qsbk.app.doll.b_2;

/**
 * The daily sign list with a button that signs in for today. Any dismiss posts "sign_dismiss".
 */
public class DollSignDialog extends BaseDialog {

    private LinearLayout llSignList;

    public DollSignDialog(Context context) {
        super(context, R.style.SimpleDialog_Fullscreen_Translucent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.doll_sign_dialog;
    }

    @Override
    protected void initView() {
        setUp();
        llSignList = $(R.id.ll_sign_list);
        findViewById(R.id.btn_sign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSign();
            }
        });
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                b_2.postEvent("sign_dismiss");
            }
        });
    }

    @Override
    protected void initData() {
    }

    public void bindData(qsbk.app.core.net.b.a response) {
        // Clearing first makes a second bindData replace the rows instead of appending to them.
        llSignList.removeAllViews();
        JSONArray list = response.getParent().optJSONArray("sign_list");
        // A missing "sign_list" leaves the list empty.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            TextView tv = new TextView(getContext());
            // setPadding takes pixels, not dp.
            tv.setPadding(0, 8, 0, 8);
            tv.setTextColor(getContext().getResources().getColor(R.color.color_1A1A1A));
            // For example, day 3, coin 20 and signed 1 give "第3天  +20金币  已签到"; any signed value
            // other than 1 shows 未签到.
            tv.setText(String.format("第%s天  +%s金币  %s", item.optInt("day"), item.optInt("coin"), item.optInt("signed") == 1 ? "已签到" : "未签到"));
            llSignList.addView(tv);
        }
    }

    private void doSign() {
        qsbk.app.core.net.b_2.getInstance().post("https://api.claw.example/v1/doll/sign", new qsbk.app.core.net.a_2() {
            @Override
            public void onSuccess(JSONObject response) {
                ac.Short(response.optString("message"));
                b_2.postEvent("sign_success");
                dismiss();
            }

            @Override
            public void onFailed(int code, String msg) {
                ac.Short(msg);
            }
        }, "doll_sign", true);
    }
}
