/*
 * Adapter that turns a list of live streams into half-width cells. Each cell shows a 16:9 cover
 * image, a sports label, the host's name, the title and the viewer count, and tapping it opens the
 * stream's detail screen. The list given to the constructor is read directly on every getView
 * call, so changes to it appear once the owner notifies the adapter.
 */
package com.branovel.branovel.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.branovel.branovel.R;
import com.branovel.branovel.activity.LiveDetailsActivity;
import com.branovel.branovel.model.LiveInfo;
import com.branovel.branovel.util.DisplayUtil;

import java.util.List;

public class LiveListAdapter extends BaseAdapter {

    List<LiveInfo> liveList;

    public LiveListAdapter(List<LiveInfo> liveList) {
        this.liveList = liveList;
    }

    @Override
    public int getCount() {
        // A null list is treated as empty.
        if(liveList == null){
            return 0;
        }
        return liveList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The image is sized only when a cell is inflated; recycled cells keep that size.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live, null);
            SimpleDraweeView sd = convertView.findViewById(R.id.ivImage);
            // The parent's context has to be an Activity for this cast. The width is the screen
            // less three margins, halved, which leaves room for two cells with margins at both
            // edges and between them. With a 1080px screen and a 45px margin: (1080-135)/2 = 472.
            int width = (int) (DisplayUtil.getScreenWidth((Activity) parent.getContext()) -
                    parent.getContext().getResources().getDimension(R.dimen.global_margin) * 3);
            int imageWidth = width / 2;
            // The multiply comes before the integer division, so 495 gives 278 for a 16:9 height.
            sd.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageWidth * 9 / 16));
        }

        LiveInfo live = liveList.get(position);

        // Builds "type-match", or only the type, or only the match. Null parts are skipped, so
        // when both are null the label is empty.
        String sportsType = "";
        if (live.live_type != null) {
            sportsType += live.live_type;
        }
        if ("".equals(sportsType)) {
            if (live.match != null) {
                sportsType += live.match;
            }
        } else {
            if (live.match != null) {
                sportsType += "-" + live.match;
            }
        }

        TextView sportsTypeText = convertView.findViewById(R.id.tvSportsType);
        sportsTypeText.setText(sportsType);
        TextView anchorText = convertView.findViewById(R.id.tvAnchor);
        anchorText.setText(live.nickname == null ? "" : live.nickname);
        TextView liveNameText = convertView.findViewById(R.id.tvLiveName);
        liveNameText.setText(live.title == null ? "" : live.title);
        TextView peopleNumText = convertView.findViewById(R.id.tvPeopleNum);
        // count is text, and a missing count shows as "0".
        peopleNumText.setText(live.count == null ? "0" : live.count);
        SimpleDraweeView simpleDraweeView = convertView.findViewById(R.id.ivImage);
        simpleDraweeView.setImageURI(live.img);

        // The listener reads the row's item from the tag when the cell is clicked, so a recycled
        // cell opens the stream it is currently showing.
        convertView.setTag(live);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveInfo liveInfo = (LiveInfo) v.getTag();
                LiveDetailsActivity.launch(v.getContext(), liveInfo.room_num, liveInfo);
            }
        });

        return convertView;
    }
}
