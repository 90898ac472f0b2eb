/*
 * Builds its layout in code and reports one boolean to PicoPay's inner callback for each user
 * choice.
 */
package com.cyvarel.loginpaysdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 支付确认界面：显示金额，确认、取消或返回后通过 PicoPay 的内部回调报告结果
 */
public class PayValidationSingleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView sum = new TextView(this);
        // Fixed framework ids let callers find the sum and the buttons, such as button1 for
        // Confirm.
        sum.setId(android.R.id.message);
        // A missing sum extra shows an empty text.
        sum.setText(getIntent().getStringExtra("sum"));
        layout.addView(sum);
        layout.addView(button(android.R.id.button1, "Confirm", true));
        layout.addView(button(android.R.id.button2, "Cancel", false));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a refusal and is reported before super finishes the screen.
        PicoPay.getInstance(this).getInnerCallBack().onValidated(false);
        super.onBackPressed();
    }

    private Button button(int id, String text, final boolean isPass) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is reported before finish, so the callback runs while the activity is
                // still open.
                PicoPay.getInstance(PayValidationSingleActivity.this).getInnerCallBack().onValidated(isPass);
                finish();
            }
        });
        return button;
    }
}
