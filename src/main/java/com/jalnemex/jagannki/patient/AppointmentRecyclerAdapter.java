/*
 * Shows a list of appointment records in a RecyclerView, one row per list entry, with
 * organisation, staff, formatted time, status and a call button. onCreateViewHolder inflates the
 * row layout, and ViewHolder looks up its child views once. onBindViewHolder then fills those
 * views from the entry at the given position and wires the call button to dial the organisation's
 * number. The list given to the constructor or to setAppointmentInfo is read directly for both the
 * row count and the binding, so it must be non-null.
 */
package com.jalnemex.jagannki.patient;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnemex.jagannki.patient.vo.AppointmentVO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Populates all the Appointment Information based on the data provided
 * to Adapter via the constructor {@link #AppointmentRecyclerAdapter(Context, List)} and {@link #setAppointmentInfo(List)}.
 */
public class AppointmentRecyclerAdapter extends RecyclerView.Adapter<AppointmentRecyclerAdapter.ViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it on every layout
     * pass, so changes to it show only after the RecyclerView is notified.
     */
    private List<AppointmentVO> mAppointmentInfo;
    private final LayoutInflater layoutInflater;
    /**
     * Used for the permission check and, cast to Activity, for the permission request, so the
     * adapter must be built with an Activity.
     */
    private final Context mContext;

    public AppointmentRecyclerAdapter(Context context, List<AppointmentVO> appointmentVOList) {
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        mAppointmentInfo = appointmentVOList;
    }

    /**
     * Only swaps the reference; the caller must still notify the adapter, for example with
     * notifyDataSetChanged, before the rows change.
     */
    public void setAppointmentInfo(List<AppointmentVO> appointmentInfo) {
        this.mAppointmentInfo = appointmentInfo;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.item_appointment_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final AppointmentVO appointment = mAppointmentInfo.get(position);
        String organisation = appointment.getOrganizationName();
        // Names longer than 15 characters are cut to their first 15, so a 20-character name shows
        // characters 0 to 14; a null name passes through unchanged.
        if(organisation != null && organisation.length() > 15){
            organisation = organisation.substring(0, 15);
        }

        holder.textOrganisationName.setText(organisation);
        String staffName = appointment.getStaffName();

        if(staffName != null && staffName.length() > 15){
            staffName = staffName.substring(0, 15);
        }

        holder.textStaffName.setText(staffName);
        holder.textAppointmentTime.setText(formatDateTime(appointment.getAppointmentDateTime()));
        // getStatus must not return null here, since its message is read without a check.
        holder.textStatus.setText(appointment.getStatus().getStatusMessage());
        holder.position = position;
        // A new listener is set on each bind and replaces the one from the holder's previous row,
        // so a recycled holder calls the number of the appointment it now shows.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" +appointment.getOrganizationMobileNumber()));
                int permissionCheck = ContextCompat.checkSelfPermission(mContext,Manifest.permission.CALL_PHONE);
                // requestPermissions only shows the system prompt and returns at once; the user's
                // answer arrives later through the activity's permission callback.
                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                    // 2 is the request code for the call permission
                    ActivityCompat.requestPermissions((Activity)mContext,
                            new String[]{Manifest.permission.CALL_PHONE}, 2);
                }

                // Checked again because the request above does not take effect synchronously; on a
                // first tap without the permission this check fails, and the toast asks the user
                // to tap again after granting it.
                permissionCheck = ContextCompat.checkSelfPermission(mContext,Manifest.permission.CALL_PHONE);

                if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                    mContext.startActivity(callIntent);
                }else{
                    Toast.makeText(mContext,"Please grant permission and try clicking call button again", Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * The pattern gives a two-digit day, a short month name in the default locale, a four-digit
     * year, then the 24-hour hour and minute, separated by dots; a new formatter is built on each
     * call.
     */
    private String formatDateTime(Date dateTime){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MMM.yyyy: HH.mm");
        return simpleDateFormat.format(dateTime);
    }

    @Override
    public int getItemCount() {
        return mAppointmentInfo.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding only sets text and
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textStaffName;
        public final TextView textOrganisationName;
        public final TextView textStatus;
        public final TextView textAppointmentTime;
        public final ImageView callButton;
        /**
         * Position of the entry last bound to this holder, written in onBindViewHolder.
         */
        public int position;

        public ViewHolder(View itemView) {
            super(itemView);
            textStaffName = itemView.findViewById(R.id.text_staff_name);
            textOrganisationName = itemView.findViewById(R.id.text_organisation_name);
            textStatus = itemView.findViewById(R.id.text_appointment_status);
            textAppointmentTime = itemView.findViewById(R.id.text_appointment_date);
            callButton = itemView.findViewById(R.id.button_appointment_call);
        }

    }
}
