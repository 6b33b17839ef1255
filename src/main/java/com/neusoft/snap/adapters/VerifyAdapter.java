/*
 * Shows pending applications as rows, each with an avatar, name, department and position, plus two
 * mutually exclusive choice images. Each VerifyVO's flag records the choice: 0 for none, 1 for the
 * first image and 2 for the second. Tapping an image sets or clears that flag and redraws both
 * images. getTY and getJJ then collect the application ids for flags 1 and 2. The list is the
 * caller's own object, so its changes are visible to the caller.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.VerifyVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VerifyAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater listContainer;

    private List<VerifyVO> verifyVOs;

    /**
     * Obtained lazily on the first getView.
     */
    private ImageLoader imageLoader;

    public VerifyAdapter(Context context,List<VerifyVO> verifyVOs) {
        super();
        this.context = context;
        this.listContainer = LayoutInflater.from(context);
        this.verifyVOs = verifyVOs;
    }

    @Override
    public int getCount() {
        return verifyVOs.size();
    }

    @Override
    public Object getItem(int position) {
        return verifyVOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View mView, ViewGroup parent) {
        // A new row is inflated for every call; the recycled view passed in is ignored.
        mView = listContainer.inflate(R.layout.verifylistviewitem,null);
        final VerifyVO verifyVO = verifyVOs.get(position);
        CircleImageView civ = (CircleImageView)mView.findViewById(R.id.verifyphoto);
        if(imageLoader == null){
            imageLoader = ImageLoader.getInstance();
        }
        imageLoader.displayImage(verifyVO.getAvatarUrl(), civ);

        TextView verifyname = (TextView) mView.findViewById(R.id.verifyname);
        verifyname.setText(verifyVO.getUserName());
        TextView  verifbm = (TextView) mView.findViewById(R.id.verifbm);
        verifbm.setText(verifyVO.getDept());
        TextView verifzhn = (TextView) mView.findViewById(R.id.verifzhn);
        verifzhn.setText(verifyVO.getPos());

        final ImageView verifytycb = (ImageView) mView.findViewById(R.id.verifytycb);
        final ImageView verifyjjcb = (ImageView) mView.findViewById(R.id.verifyjjcb);



        // Only the image that matches the stored flag is marked when the row is drawn; flag 0
        // marks neither.
        if(1 == verifyVO.getFlag()){
            verifytycb.setBackgroundResource(R.drawable.creatget);
        }else if(2 == verifyVO.getFlag()){
            verifyjjcb.setBackgroundResource(R.drawable.creatget);
        }

        verifytycb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the first image when it is already chosen clears the choice to 0.
                // Otherwise it sets 1 and unmarks the second image, so at most one image stays
                // marked.
                if(1 == verifyVO.getFlag()){
                    verifyVO.setFlag(0);
                    verifytycb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.createnotget));
                }else {
                    verifyVO.setFlag(1);
                    verifyjjcb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.createnotget));
                    verifytycb.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.creatget));
                }
            }
        });

        verifyjjcb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the first image's handler for flag 2: a second tap clears it to 0, and
                // choosing it unmarks the first image.
                if(2 == verifyVO.getFlag()){
                    verifyVO.setFlag(0);
                    verifyjjcb.setBackgroundResource(R.drawable.createnotget);
                }else {
                    verifyVO.setFlag(2);
                    verifytycb.setBackgroundResource(R.drawable.createnotget);
                    verifyjjcb.setBackgroundResource(R.drawable.creatget);
                }
            }
        });

        return mView;
    }

    /**
     * Empties the held list in place, so the caller's list is emptied too. It does not call
     * notifyDataSetChanged.
     */
    public void clear(){
        if(verifyVOs != null){
            verifyVOs.clear();
        }
    }

    /**
     * Replaces the list reference and redraws; later clear and add calls then act on this new
     * list.
     */
    public void setVerifyVOs(List<VerifyVO> verifyVOs){
        this.verifyVOs = verifyVOs;
        notifyDataSetChanged();
    }

    public void addVerifyVOs(List<VerifyVO> addVerifyVOs){
        verifyVOs.addAll(addVerifyVOs);
        notifyDataSetChanged();
    }

    public void addVerifyVO(VerifyVO verifyVO){
        verifyVOs.add(verifyVO);
        notifyDataSetChanged();
    }

    public List<VerifyVO> getVerifyVOs(){
        return this.verifyVOs;
    }

    /**
     * Returns the application ids whose flag is 1, in list order. The result is empty when nothing
     * is chosen.
     */
    public List<String> getTY(){
        List<String> data = new ArrayList<String>();
        for(int i = 0;i < verifyVOs.size();i++){
            if(1 == verifyVOs.get(i).getFlag()){
                data.add(verifyVOs.get(i).getApplicationId());
            }
        }
        return data;
    }

    /**
     * Returns the application ids whose flag is 2, in list order.
     */
    public List<String> getJJ(){
        List<String> data = new ArrayList<String>();
        for(int i = 0;i < verifyVOs.size();i++){
            if(2 == verifyVOs.get(i).getFlag()){
                data.add(verifyVOs.get(i).getApplicationId());
            }
        }
        return data;
    }
}
