/*
 * Binds each sleva in the list shared with activity_slevy to a row. A row's layout is inflated on
 * first use, and recycled rows are reused through a ViewHolder stored as their tag. Each row shows
 * the name, the restaurant with its distance, the percent, a discounted price and a struck-through
 * full price. The image is loaded by discount id with Picasso.
 */
package com.taldaren.mobilrestaurace.slevy2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldaren.mobilrestaurace.R;
import com.taldaren.mobilrestaurace.utils.Constants;
import com.taldaren.mobilrestaurace.utils.methods;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class slevy_list_adapter extends ArrayAdapter<sleva> {
    Context mContext;
    int layoutResourceId;
    /**
     * The same list object the activity appends to, read by position on each getView call.
     */
    ArrayList<sleva> sList;

    public slevy_list_adapter(Context mContext, int layoutResourceId, ArrayList<sleva> sList){

        super(mContext, layoutResourceId, sList);
        this.layoutResourceId = layoutResourceId;
        this.mContext=mContext;
        this.sList = sList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        // Replaced by the stored holder when convertView is recycled, so this new one is only kept
        // for freshly inflated rows.
        ViewHolder holder = new ViewHolder();

        if (convertView==null){
            // mContext must be an Activity or this cast throws; activity_slevy passes itself.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder.name= (TextView) convertView.findViewById(R.id.slevy_name);
            holder.hName = (TextView) convertView.findViewById(R.id.slevy_hName);
            holder.procent = (TextView) convertView.findViewById(R.id.slevy_procent);
            holder.cena1 = (TextView) convertView.findViewById(R.id.slevy_cena1);
            holder.cena2 = (TextView) convertView.findViewById(R.id.slevy_cena2);
            holder.im = (ImageView) convertView.findViewById(R.id.slevy_image1);
            holder.r_detail = (RelativeLayout) convertView.findViewById(R.id.sleva_r_detail);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        sleva current = sList.get(position);
        // Throws if the distance string is null or not numeric.
        String dist = methods.parseDistance(Double.parseDouble(current.getDistance())) + " Km";

        holder.name.setText(current.getName());
        // Price after the percent, cut to an int. For example, cena 250 with procent 30 gives
        // 250*70/100 = 175 and shows "175Kč", while 99 with 15 gives 84.15 and shows "84Kč".
        holder.cena1.setText(
                ((int) (current.getCena() * (100 - current.getProcent()) / 100)) + "Kč");
        // Shows cena, not the cena2 field, printed as a double such as "250.0Kč".
        holder.cena2.setText(current.getCena() + "Kč");
        // Takes cena1's paint flags and adds the strike-through bit, so the full price always
        // appears crossed out.
        holder.cena2.setPaintFlags(holder.cena1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        holder.hName.setText(current.gethName() + " - " + dist);

        holder.procent.setText(current.getProcent() + "%");

        String url = Constants.IMAGE_URL + "slevy@" + sList.get(position).getId() + ".jpg";
        Picasso.with(mContext).load(url).into(holder.im);

        return convertView;

    }
}
