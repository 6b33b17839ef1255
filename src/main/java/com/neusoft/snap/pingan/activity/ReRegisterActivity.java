/*
 * Shows a re-registration form with name, post, phone, age, email and department fields plus a
 * two-option sex spinner, and checks the entries when the header's right button is tapped.
 * onCreate sets the layout, then initView binds the views and the listeners, then initSpi fills
 * the spinner. That order matters because initSpi uses the Sex field that initView assigns. Each
 * check stops at the first failing field and shows a short toast for it, so the user sees one
 * error per tap.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.adapter.SpinnerItemAdapter;
import com.neusoft.snap.pingan.utils.PingAnUtils;

import java.util.ArrayList;
import java.util.List;

public class ReRegisterActivity extends NmafFragmentActivity {
    /**
     * 姓名-Name,职位-Post,性别-Sex,电话-Phone,年龄-Age,邮箱-Email,部门-Dep,
     */
    private EditText Name,Post,Phone,Age,Email,Dep;
    private Spinner Sex;
    /**
     * Adapter that feeds the two labels in spiData to the Sex spinner.
     */
    private SpinnerItemAdapter spiAdapter;
    private List<String> spiData;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_re_register);
        initView();
        initSpi();
    }

    private void initView(){
        ((TextView)findViewById(R.id.pingan_head_tittle)).setText("再注册");
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((ImageView)findViewById(R.id.pingan_head_right_img)).setImageResource(R.drawable.pingan_right_save);

        Name = (EditText)findViewById(R.id.pingan_activity_re_register_name);
        Phone = (EditText)findViewById(R.id.pingan_activity_re_registere_phone);
        Age = (EditText)findViewById(R.id.pingan_activity_re_register_age);
        Email = (EditText)findViewById(R.id.pingan_activity_re_register_email);
        Dep  =(EditText)findViewById(R.id.pingan_activity_re_register_dep);
        Post = (EditText)findViewById(R.id.pingan_activity_re_register_post);
        Sex = (Spinner)findViewById(R.id.pingan_activity_re_register_sex);

        findViewById(R.id.pingan_head_right_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: name, age, email (present, then
                // PingAnUtils.checkEmail), phone (present, then PingAnUtils.isMobileNO),
                // department, post. Every value is trimmed first, so input made only of spaces
                // counts as empty.
                if (Name.getText().toString().trim().length() >0){
                    // Age only has to be non-empty; its text is never parsed as a number here.
                    if (Age.getText().toString().trim().length() > 0){
                        if (Email.getText().toString().trim().length() > 0){
                            if (PingAnUtils.checkEmail(Email.getText().toString().trim())){
                                if (Phone.getText().toString().trim().length() > 0){
                                    if (PingAnUtils.isMobileNO(Phone.getText().toString().trim())){
                                        if (Dep.getText().toString().trim().length() > 0){
                                            if (Post.getText().toString().trim().length() > 0){
                                            }else{
                                                Toast.makeText(getApplicationContext(),"职位不能为空",Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(getApplicationContext(),"部门不能为空",Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        Toast.makeText(getApplicationContext(),"请输入正确的手机号",Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(getApplicationContext(),"电话不能为空",Toast.LENGTH_SHORT).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(),"请输入正确的邮箱",Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getApplicationContext(),"邮箱不能为空",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getApplicationContext(),"年龄不能为空",Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplicationContext(),"姓名不能为空",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Labels are added male first, so spinner position 0 is "男" and position 1 is "女".
     */
    private void initSpi(){
        spiData = new ArrayList<>();
        spiData.add("男");
        spiData.add("女");
        spiAdapter = new SpinnerItemAdapter(ReRegisterActivity.this,spiData);
        Sex.setAdapter(spiAdapter);
    }
}
