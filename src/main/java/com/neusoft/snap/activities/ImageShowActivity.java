package com.neusoft.snap.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapUtils;

/**
 * Shows the one image of the extra "imageUrl" (a server address or a local picture's uri) full
 * screen; a tap closes it.
 */
public class ImageShowActivity extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);
        ImageView imageView = (ImageView) findViewById(R.id.image_show);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SnapUtils.showImageByUrl(getIntent().getStringExtra("imageUrl"), imageView);
    }
}
