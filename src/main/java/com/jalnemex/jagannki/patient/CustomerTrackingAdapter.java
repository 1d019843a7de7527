/*
 * Shows a patient's tracked appointments as a list, one row per appointment, with queue position,
 * expected start, travel time and distance to the clinic, and coloured alerts. A polling Runnable
 * fetches the list for the stored phone number and replaces the adapter's data. It then calls
 * fetchLocationAndRedraw, which schedules the next poll when needed, reads the device's last known
 * location and calls notifyDataSetChanged. Each onBindViewHolder then computes directions from
 * that location and layers the reschedule, subscription and cancellation states onto the row. The
 * data list, last location, phone and name are shared by these steps. setPhone must be called
 * before the Runnable runs, and the Context must be an Activity because permission requests cast
 * it to one.
 */
package com.jalnemex.jagannki.patient;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.model.DirectionsResult;
import com.jalnemex.jagannki.patient.util.DirectionUtility;
import com.jalnemex.jagannki.patient.util.RestUtil;
import com.jalnemex.jagannki.patient.vo.CustomerTrackingResponseVO;
import com.jalnemex.jagannki.patient.vo.StatusEnum;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The list is never empty once a poll has answered: an empty reply becomes one placeholder row, so
 * the list always shows at least one card.
 */
public class CustomerTrackingAdapter extends RecyclerView.Adapter<CustomerTrackingAdapter.ViewHolder> {
    private final LayoutInflater layoutInflater;

    /**
     * getItemCount calls size() on this directly, so it must not be null whenever the RecyclerView
     * asks for the count.
     */
    private List<CustomerTrackingResponseVO> customerTrackingResponseVOS = new ArrayList<>();

    private final Context mContext;
    /**
     * Checked on every bind to decide whether travel details are shown or replaced by the upgrade
     * prompt. The upgrade button also starts subscription queries through it.
     */
    private BillingUtility billingUtility;
    /**
     * Read at the start of every poll, so a new value takes effect on the next request.
     */
    private String phone;
    private String name;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so the
     * delayed polls run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Null until the first location fix arrives. A later null fix leaves the previous value in
     * place, so rows may be routed from an older position.
     */
    private Location locationOrigin;


    /**
     * Polling step: fetches the caller's appointments by phone and swaps in the response. It
     * reposts itself only from fetchLocationAndRedraw, so a failed call, an empty list, or no
     * appointment still open today ends the polling.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Call<List<CustomerTrackingResponseVO>> call = RestUtil.invokeCustomerTrackingService(phone);
            Log.e("CustomerTrack1", "Adapter Phone num and name is :" +phone + "," + name);
            call.enqueue(new Callback<List<CustomerTrackingResponseVO>>() {
                @Override
                public void onResponse(Call<List<CustomerTrackingResponseVO>> call, Response<List<CustomerTrackingResponseVO>> response) {
                    // An HTTP error is a failed call, not an empty list.
                    if (!response.isSuccessful()) {
                        onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    // The reply replaces the whole list here, but the RecyclerView is only told
                    // later, in the notifyDataSetChanged calls of fetchLocationAndRedraw.
                    customerTrackingResponseVOS = response.body();
                    boolean shouldRefreshData = false;

                    // A null or empty body becomes a single placeholder row. Its non-empty
                    // promotion message makes onBindViewHolder take the "no appointments" path.
                    // shouldRefreshData stays false on this path.
                    if (customerTrackingResponseVOS == null || customerTrackingResponseVOS.isEmpty()) {
                        if (customerTrackingResponseVOS == null) {
                            customerTrackingResponseVOS = new ArrayList<>();
                        }
                        CustomerTrackingResponseVO customerTrackingResponseVO = new CustomerTrackingResponseVO();
                        customerTrackingResponseVO.setCurrentPosition(0L);
                        customerTrackingResponseVO.setAppointmentDateTime(new Date());
                        customerTrackingResponseVO.setOrganisationName("My Hospital");
                        customerTrackingResponseVO.setStaffName("My Doctor");
                        customerTrackingResponseVO.setStatus(StatusEnum.RESCHEDULED_DOCTOR.toString());
                        customerTrackingResponseVO.setTimeRemaining(10L);
                        customerTrackingResponseVO.setWaitTime(10L);
                        customerTrackingResponseVO.setRescheduleReason("None");
                        customerTrackingResponseVO.setOrganisationContactNumber("5550100000");
                        customerTrackingResponseVO.setOrganisationAddress("Demo Care Centre, 1 Sample Street, Exampleville 000000");
                        customerTrackingResponseVO.setPromotionMessage("No appointments. Go ahead ask your doctors to install Jalnemex Doctors and avoid waiting in queues.  For support visit www.queue-tracker.example or call :" + mContext.getResources().getString(R.string.support_mobile) + ". Y wait in Q when U can JalneMex");
                        customerTrackingResponseVOS.add(customerTrackingResponseVO);
                    } else {
                        // Every returned row must carry a status and an appointment date, because
                        // both are dereferenced here. The status match is case-sensitive, unlike
                        // the case-insensitive checks used when binding.
                        for (CustomerTrackingResponseVO customerTrackingResponseVO : customerTrackingResponseVOS) {
                            // Keep polling only while some appointment of today is in a
                            // rescheduled or created state. The first match is enough.
                            if ((customerTrackingResponseVO.getStatus().equals(StatusEnum.RESCHEDULED_PATIENT.getStatusMessage()) ||
                                    customerTrackingResponseVO.getStatus().equals(StatusEnum.RESCHEDULED_DOCTOR.getStatusMessage()) ||
                                    customerTrackingResponseVO.getStatus().equals(StatusEnum.CREATED.getStatusMessage()) ) &&
                                    DateUtils.isToday(customerTrackingResponseVO.getAppointmentDateTime().getTime())) {
                                shouldRefreshData = true;
                                break;
                            }
                        }
                    }
                    // Reached on every successful reply, even when polling stops, so the new list
                    // is always drawn.
                    fetchLocationAndRedraw(shouldRefreshData);

                }

                @Override
                public void onFailure(Call<List<CustomerTrackingResponseVO>> call, Throwable t) {
                    // Also reached for non-2xx replies through the IOException built above. A 500
                    // reply, for example, shows "HTTP 500" followed by the support address.
                    Toast.makeText(mContext, "Getting latest queue position. Please contact support in case of error :" + t.getMessage() + mContext.getResources().getString(R.string.support_email), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * The next poll is scheduled before the location work, so a location failure cannot stop
     * polling. The permission request is asynchronous, so the check right after it still fails in
     * the same call. A newly granted permission only helps from the next poll on. If only one of
     * fine or coarse is granted, no request is made and the else branch redraws without a
     * location.
     */
    private void fetchLocationAndRedraw(boolean shouldRefreshData) {
        Toast.makeText(mContext, "Getting latest appointment status", Toast.LENGTH_SHORT).show();
        if(shouldRefreshData) {
            try {
                // postDelayed takes milliseconds, so the resource value is a delay in ms. Any
                // exception here, such as a missing resource, is swallowed and no further poll is
                // scheduled.
                handler.postDelayed(runnable, mContext.getResources().getInteger(R.integer.refresh_queue_position_delay));
            }catch(Exception e) {}
        }

        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The cast requires mContext to be an Activity. Request code 2 keeps this request
            // apart from the call-permission request, which uses 3.
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }

        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //PERMISSIONS GRANTED... PROCEED !
            Task<Location> task = fusedLocationClient.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if(location != null)
                        locationOrigin = location;
                    // Both the success and failure callbacks redraw, so the fetched list appears
                    // whether or not a location was obtained.
                    notifyDataSetChanged();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(mContext, "Delay in obtaining current location. Please check if internet connectivity is on and GPS enabled." +
                            "Alternatively you can click on Navigation icon near the hospital to open maps.", Toast.LENGTH_LONG).show();
                    notifyDataSetChanged();
                }
            });
        } else {
            // Without the location, the queue still shows.
            notifyDataSetChanged();
        }
    }


    /**
     * Posting this Runnable on getHandler() starts a poll cycle. Removing it from the same handler
     * cancels a pending repost.
     */
    public Runnable getRunnable() {
        return runnable;
    }
    public Handler getHandler() {
        return handler;
    }

    /**
     * A poll already posted on the old handler keeps running. removeCallbacks on the new handler
     * will not cancel it.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }


    /**
     * Used only for the "Hello" greeting and the log line.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Stores the given list reference as is, so items must not be null. The caller's list and this
     * adapter then share the same object until a poll replaces it.
     */
    public CustomerTrackingAdapter(Context context, List<CustomerTrackingResponseVO> items, BillingUtility billingUtility) {
        this.mContext = context;
        this.layoutInflater = LayoutInflater.from(context);
        customerTrackingResponseVOS = items;
        this.billingUtility = billingUtility;
    }

    /**
     * Does not notify the RecyclerView. The caller must call notifyDataSetChanged afterwards for
     * the new list to be drawn.
     */
    public void setCustomerTrackingResponseVOS(List<CustomerTrackingResponseVO> customerTrackingResponseVOS) {
        this.customerTrackingResponseVOS = customerTrackingResponseVOS;
    }


    @Override
    public CustomerTrackingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the view itself. The parent is
        // still passed so its layout params apply.
        View view = layoutInflater.inflate(R.layout.item_track_appointments, parent, false);
        return new CustomerTrackingAdapter.ViewHolder(view);
    }

    /**
     * Produces a 24-hour time, then the day, abbreviated month and year, for example "09.30 :
     * 07.Mar.2025". The month text follows the device's default locale.
     */
    private String formatDateTime(Date date) {
        DateFormat df = new SimpleDateFormat("HH.mm : dd.MMM.yyyy");
        return df.format(date);
    }

    /**
     * Returns the row at the given position. For an empty list it appends and returns the same
     * placeholder the poll builds, so the list grows to one row during binding.
     */
    private CustomerTrackingResponseVO getCustomerTrackingResponseVO(int position) {
        if(customerTrackingResponseVOS == null || customerTrackingResponseVOS.isEmpty()) {
            CustomerTrackingResponseVO customerTrackingResponseVO = new CustomerTrackingResponseVO();
            customerTrackingResponseVO.setCurrentPosition(0L);
            customerTrackingResponseVO.setAppointmentDateTime(new Date());
            customerTrackingResponseVO.setOrganisationName("My Hospital");
            customerTrackingResponseVO.setStaffName("My Doctor");
            customerTrackingResponseVO.setStatus(StatusEnum.RESCHEDULED_DOCTOR.toString());
            customerTrackingResponseVO.setTimeRemaining(10L);
            customerTrackingResponseVO.setWaitTime(10L);
            customerTrackingResponseVO.setRescheduleReason("None");
            customerTrackingResponseVO.setOrganisationContactNumber("5550100000");
            customerTrackingResponseVO.setOrganisationAddress("Demo Care Centre, 1 Sample Street, Exampleville 000000");
            customerTrackingResponseVO.setPromotionMessage("No appointments. Go ahead ask your doctors to install Jalnemex Doctors and avoid waiting in queues.  For support visit www.queue-tracker.example or call :" + mContext.getResources().getString(R.string.support_mobile) + ". Y wait in Q when U can JalneMex");
            customerTrackingResponseVOS.add(customerTrackingResponseVO);
            return customerTrackingResponseVO;
        } else {
            return customerTrackingResponseVOS.get(position);
        }
    }

    /**
     * Takes travel minutes and returns a buffer read from an integer resource. Values up to 15,
     * including 0 and negatives, map to short; 16 to 30 to medium; 31 to 45 to long; above 45 to
     * very long. For example, 20 gives the medium buffer. The branches cover every int, so ret is
     * always a real resource id by the time getInteger runs.
     */
    private int getAppointmentBufferTimeBasedOnTravelTime(int time) {
        int ret = 0;
        if(time <= 15) {
            ret = R.integer.alert_short_distance_buffer_time;
        } else if( time >15 &&  time <= 30)  {
            ret = R.integer.alert_medium_distance_buffer_time;
        } else if( time >30 &&  time <= 45) {
            ret = R.integer.alert_long_distance_buffer_time;
        } else if( time >45)  {
            ret = R.integer.alert_very_long_distance_buffer_time;
        }
        return mContext.getResources().getInteger(ret);
    }

    @Override
    public void onBindViewHolder(CustomerTrackingAdapter.ViewHolder holder,final int position) {
        final  CustomerTrackingResponseVO customerTrackingResponseVO = getCustomerTrackingResponseVO(position);

        holder.appointmentTime.setText(formatDateTime(customerTrackingResponseVO.getAppointmentDateTime()));
        holder.position = position;
        // Long names are cut to their first 20 characters, and staff names below to 30, so they
        // fit their text views.
        String organisationName = customerTrackingResponseVO.getOrganisationName().length() > 20 ? customerTrackingResponseVO.getOrganisationName().substring(0, 20) : customerTrackingResponseVO.getOrganisationName();
        holder.textOrganisation.setText(organisationName);

        String staffName = customerTrackingResponseVO.getStaffName().length() > 30 ? customerTrackingResponseVO.getStaffName().substring(0, 30) : customerTrackingResponseVO.getStaffName();
        holder.textStaff.setText(staffName);

        long travelTimeMinutes = 0;
        String travelTime = "Click on Navigation Icon in the top";
        String distance = travelTime;

        // Directions are requested on every bind, for every row, from locationOrigin, which may
        // still be null. When no result comes back, the placeholder texts stay and
        // travelTimeMinutes stays 0.
        DirectionUtility directionUtility = new DirectionUtility(mContext);
        DirectionsResult directionsResult = directionUtility.getDirectionsResult(customerTrackingResponseVO.getOrganisationAddress(), locationOrigin);
        if(directionsResult != null) {
            travelTime = directionUtility.getDuration(directionsResult);
            distance = directionUtility.getDistance(directionsResult);
            // Whole minutes: for example, 1500 s gives 25 and 59 s gives 0. A zero value turns off
            // the "start now" alert below.
            travelTimeMinutes = directionUtility.getDurationInSecs(directionsResult)/60;
        }

        long waitTime = customerTrackingResponseVO.getTimeRemaining();
        // currentPosition counts the patient too, so 4 gives 3 people ahead. A position of 1, 0 or
        // below is shown as 0.
        long peopleAhead = customerTrackingResponseVO.getCurrentPosition() - 1;
        peopleAhead = peopleAhead <= 0 ? 0 : peopleAhead;

        String queuePosition = peopleAhead+"";

        // The upgrade button starts hidden on every bind because recycled holders may still show
        // it. Only the non-subscribed path makes it visible again. Likewise the controls that the
        // "no appointments" row hides, and the red of a cancelled row, are reset.
        holder.upgradeButton.setVisibility(View.INVISIBLE);
        holder.callButton.setVisibility(View.VISIBLE);
        holder.textOrganisation.setVisibility(View.VISIBLE);
        holder.textStaff.setVisibility(View.VISIBLE);
        holder.mapIcon.setVisibility(View.VISIBLE);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);

        // A delayed appointment shows the server's expected time in place of the generic "on time"
        // message.
        if(customerTrackingResponseVO.isDelayed()) {
            holder.textRemainingApptTime.setText("Your appointment could be delayed. Current expected appointment time: "+formatDateTime(customerTrackingResponseVO.getExpectedAppointmentDateTime()));
        } else {
            holder.textRemainingApptTime.setText("At present, your appointment expected to start on displayed scheduled time. Please check the latest status regularly.");
        }
        holder.textQueueStatus.setText("No. of people currently before you in the queue today : "+queuePosition);
        holder.travelTime.setText("Travel time from you current location to the hospital : "+travelTime);
        holder.travelDistance.setText("Travel distance from your current location to the hospital : "+distance);
        holder.textName.setText("Hello "+name);
        int travelTimeInMins = (int) travelTimeMinutes;
        int appointmentBufferTime = getAppointmentBufferTimeBasedOnTravelTime(travelTimeInMins);
        // The branches are tried in order. A promotion message, meaning the placeholder row, wins
        // first. "Start now" is next: travel 25 min, buffer b and wait 30 shows it only when 30 <
        // 25 + b, that is when b > 5. A nonzero negative wait with known travel also lands in
        // "start now". Only doctor cancellations are excluded here; patient cancellations are
        // overridden later by handleCancelStatus.
        if(customerTrackingResponseVO.getPromotionMessage() != null && !customerTrackingResponseVO.getPromotionMessage().equals("")) {
            handleNoAppointments(holder, customerTrackingResponseVO);
        } else if( travelTimeInMins > 0 && waitTime < travelTimeInMins + appointmentBufferTime && waitTime != 0 && !customerTrackingResponseVO.getStatus().equalsIgnoreCase(StatusEnum.CANCELLED_BY_DOCTOR.getStatusMessage())){
            holder.alert.setText("Please start now. Your appointment may begin in another " + waitTime + " minutes. It is better to reach 15 minutes before scheduled time");
            holder.alertLayout.setBackgroundColor(Color.RED);
            holder.alertLayout.setVisibility(View.VISIBLE);
            holder.alert.setTextColor(Color.WHITE);
            holder.alert.setVisibility(View.VISIBLE);
        } else if (waitTime <= 0 && !customerTrackingResponseVO.getStatus().equalsIgnoreCase(StatusEnum.CANCELLED_BY_DOCTOR.getStatusMessage())){
            holder.alert.setText("Its now your turn to meet the doctor. Best wishes");
            holder.alertLayout.setBackgroundColor(Color.BLUE);
            holder.alertLayout.setVisibility(View.VISIBLE);
            holder.alert.setTextColor(Color.WHITE);
            holder.alert.setVisibility(View.VISIBLE);
        }else {
            holder.alert.setVisibility(View.INVISIBLE);
            holder.alertLayout.setVisibility(View.INVISIBLE);
        }

        // The order of these calls matters. The subscription prompt overwrites the alert set
        // above, and the cancellation block runs last so its red alert wins for cancelled rows.
        handleRescheduleStatus(holder,customerTrackingResponseVO);

        if(!billingUtility.isSubscribed()){
            handleNonSubscribedStatus(holder,customerTrackingResponseVO);
        }

        handleCancelStatus(holder, customerTrackingResponseVO);

        // Listeners are replaced on every bind, so each click acts on the appointment currently
        // bound to this recycled holder.
        holder.upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> skuList = new ArrayList<>();
                // The fixed product id is queried as a subscription. Showing and completing the
                // purchase is left to billingUtility.
                skuList.add("jalnemex_patients_123");
                billingUtility.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList);
            }
        });
        holder.callButton.setPressed(true);
        holder.callButton.setClipToOutline(true);
        holder.callButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // When the permission is missing, only a request (code 3) is made. The user
                    // has to tap again after granting it for the call to start.
                    if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions((Activity)mContext, new String[]{android.Manifest.permission.CALL_PHONE}, 3);
                    } else {
                        makePhoneCall(customerTrackingResponseVO.getOrganisationContactNumber());
                    }
                }
            });

        holder.mapIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The raw address is used as the navigation query. Limiting the intent to the
                // Google Maps package makes it open turn-by-turn navigation to that address.
                String uri = "google.navigation:q=" + customerTrackingResponseVO.getOrganisationAddress();
                Uri gmmIntentUri = Uri.parse(uri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mContext.startActivity(mapIntent);
            }
        });

    }

    /**
     * Hides the call button, names and map icon and shows the promotion in a blue alert. This
     * layout relies on bind-time resets to make them visible again on recycled holders. A modal
     * dialog opens on every bind of this row, so each redraw after a poll or scroll shows one
     * again.
     */
    private void handleNoAppointments(CustomerTrackingAdapter.ViewHolder holder, CustomerTrackingResponseVO customerTrackingResponseVO) {
        holder.appointmentTime.setText("No Appointments");
        holder.alert.setText(customerTrackingResponseVO.getPromotionMessage());
        holder.callButton.setVisibility(View.INVISIBLE);
        holder.textOrganisation.setVisibility(View.INVISIBLE);
        holder.textStaff.setVisibility(View.INVISIBLE);
        holder.travelTime.setText("0");
        holder.mapIcon.setVisibility(View.INVISIBLE);
        holder.travelDistance.setText("0");
        holder.alertLayout.setBackgroundColor(Color.BLUE);
        holder.alertLayout.setVisibility(View.VISIBLE);
        holder.alert.setTextColor(Color.WHITE);
        holder.alert.setVisibility(View.VISIBLE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle("Y wait in Q when U can JALNEMEX");
        alertDialogBuilder
                .setMessage("You do not have appointments to track in Jalnemex. You can track only those appointments created by your Doctor using Jalnemex Doctors. Visit www.queue-tracker.example to know more or call us at " + mContext.getResources().getString(R.string.support_mobile))
                .setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
                    // The empty handler is enough because AlertDialog dismisses itself when one of
                    // its buttons is pressed.
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });

        // create alert dialog
        AlertDialog okDialog = alertDialogBuilder.create();

        // show it
        okDialog.show();
    }

    /**
     * Matches either rescheduled status without regard to case and shows the status and reason. A
     * null status or any other status hides the message, which also clears what a recycled holder
     * showed before.
     */
    private void handleRescheduleStatus(CustomerTrackingAdapter.ViewHolder holder, CustomerTrackingResponseVO customerTrackingResponseVO) {

        StringBuilder sb = new StringBuilder();
        if(customerTrackingResponseVO.getStatus() != null && ( customerTrackingResponseVO.getStatus().equalsIgnoreCase(StatusEnum.RESCHEDULED_PATIENT.getStatusMessage()) ||
                customerTrackingResponseVO.getStatus().equalsIgnoreCase(StatusEnum.RESCHEDULED_DOCTOR.getStatusMessage()))) {
            sb.append("Your appointment is :" +customerTrackingResponseVO.getStatus()+". REASON :"+ customerTrackingResponseVO.getRescheduleReason());
            holder.statusMessage.setText(sb);
            holder.statusMessage.setVisibility(View.VISIBLE);
        } else {
            holder.statusMessage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Either cancellation type turns the whole row red and replaces the alert, queue count and
     * time text. There is no else branch; the transparent reset at the start of each bind removes
     * the red when the holder is reused.
     */
    private void handleCancelStatus(CustomerTrackingAdapter.ViewHolder holder, CustomerTrackingResponseVO customerTrackingResponseVO) {
        if(customerTrackingResponseVO.getStatus() != null && ( customerTrackingResponseVO.getStatus().equalsIgnoreCase(StatusEnum.CANCELLED_BY_DOCTOR.getStatusMessage()) ||
                customerTrackingResponseVO.getStatus().equalsIgnoreCase(StatusEnum.CANCELLED_BY_PATIENT.getStatusMessage()))) {
            holder.itemView.setBackgroundColor(Color.RED);
            holder.alert.setVisibility(View.VISIBLE);
            holder.alert.setText("Your appointment is CANCELLED. Reason :" + customerTrackingResponseVO.getCancelReason());
            holder.alertLayout.setBackgroundColor(Color.RED);
            holder.alertLayout.setVisibility(View.VISIBLE);
            holder.alert.setTextColor(Color.WHITE);
            holder.textQueueStatus.setText("No. of people currently before you in the queue today : " + "0");
            holder.textRemainingApptTime.setText("Your appointment is cancelled");
        }
    }

    /**
     * Runs only for users without a subscription. It overwrites the alert and travel texts, so
     * routing results are hidden behind the upgrade prompt. For the placeholder row it keeps the
     * promotion message on a blue background.
     */
    private void handleNonSubscribedStatus(CustomerTrackingAdapter.ViewHolder holder, CustomerTrackingResponseVO customerTrackingResponseVO) {
        holder.alert.setText("Please click on upgrade to unlock all features of Jalnemex and to remove ads. We provide free trial period, go ahead and give a try.");
        holder.alertLayout.setBackgroundColor(Color.RED);
        holder.alert.setTextColor(Color.WHITE);
        holder.alert.setVisibility(View.VISIBLE);
        holder.alertLayout.setVisibility(View.VISIBLE);
        if(customerTrackingResponseVO.getPromotionMessage() != null && !customerTrackingResponseVO.getPromotionMessage().equals("")) {
            holder.appointmentTime.setText("No Appointments");
            holder.alert.setText(customerTrackingResponseVO.getPromotionMessage());
            holder.alertLayout.setBackgroundColor(Color.BLUE);
        }
        holder.upgradeButton.setVisibility(View.VISIBLE);
        holder.travelTime.setText("Travel time from you current location to the hospital : Can be viewed after upgrade");
        holder.travelDistance.setText("Travel distance from your current location to the hospital : Can be viewed after upgrade");
    }

    /**
     * ACTION_CALL places the call directly, without opening the dialer, and that requires
     * CALL_PHONE. The permission is checked again here because this public method can also be
     * called outside the click handler.
     */
    public void makePhoneCall(String number) {

        Intent intent = new Intent(Intent.ACTION_CALL);
        Uri data = Uri.parse("tel:" + number);
        intent.setData(data);

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
                mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, "Permission not granted. Please call the number manually.", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public int getItemCount() {
        return customerTrackingResponseVOS.size();
    }


    /**
     * Looks up every view once when the holder is created. The four info cards are painted green
     * only here, and no bind step changes their colour.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView textQueueStatus;
        public final TextView textRemainingApptTime;
        public final TextView appointmentTime;
        public final TextView alert;
        public final TextView statusMessage;
        public final TextView travelTime;
        public final TextView textOrganisation;
        public final TextView textStaff;
        public final TextView textName;
        public final ImageView callButton;
        public final ImageButton mapIcon;
        public final TextView travelDistance;
        public final ConstraintLayout alertLayout;
        public final ConstraintLayout timeRemainingLayout;
        public final ConstraintLayout queuePositionLayout;
        public final ConstraintLayout timeLayout;
        public final ConstraintLayout distanceLayout;
        public final Button upgradeButton;
        public int position;

        private GoogleMap map;

        public ViewHolder(View itemView) {
            super(itemView);
            alertLayout = itemView.findViewById(R.id.card_alert);

            timeRemainingLayout = itemView.findViewById(R.id.card_appointment_time);
            timeRemainingLayout.setBackgroundColor(Color.GREEN);
            queuePositionLayout = itemView.findViewById(R.id.card_queue_position);
            queuePositionLayout.setBackgroundColor(Color.GREEN);
            timeLayout = itemView.findViewById(R.id.card_travel_time);
            timeLayout.setBackgroundColor(Color.GREEN);
            distanceLayout = itemView.findViewById(R.id.card_travel_distance);
            distanceLayout.setBackgroundColor(Color.GREEN);

            textQueueStatus = itemView.findViewById(R.id.text_queue_status);
            textRemainingApptTime = itemView.findViewById(R.id.text_appointment_time);
            appointmentTime = itemView.findViewById(R.id.text_appointment_date);
            alert = itemView.findViewById(R.id.text_alert);
            statusMessage = itemView.findViewById(R.id.text_status);
            travelTime = itemView.findViewById(R.id.text_travel_time);
            textOrganisation = itemView.findViewById(R.id.text_organisation);
            textStaff = itemView.findViewById(R.id.text_staff);
            textName = itemView.findViewById(R.id.text_user);
            callButton = itemView.findViewById(R.id.button_call_org);
            upgradeButton =itemView.findViewById(R.id.button_upgrade);
            mapIcon = itemView.findViewById(R.id.map_icon);
            travelDistance = itemView.findViewById(R.id.text_travel_distance);
        }
    }
}
