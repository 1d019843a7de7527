/*
 * Builds Retrofit Call objects for three backend requests from one cached service proxy. The proxy
 * is made on first use and remade when the backend property names another address. Callers either
 * execute a Call, which blocks, or enqueue it, in which case the main-thread executor runs the
 * callback. Bodies and replies go through Gson, which uses DATE_FORMAT for dates.
 */
package com.jalnemex.jagannki.patient.util;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.jalnemex.jagannki.patient.vo.CustomerRequestVO;
import com.jalnemex.jagannki.patient.vo.CustomerTrackingResponseVO;
import com.jalnemex.jagannki.patient.vo.CustomerVO;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's customer and tracking calls. The backend address is the system property
 * {@value #BACKEND_URL_PROPERTY}, by default a server on this machine.
 */
public class RestUtil {

    public static final String BACKEND_URL_PROPERTY = "jalnemex.backend.url";
    /**
     * The pattern has no zone, so dates are written and parsed in the device's default time zone.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private static String serviceUrl;
    /**
     * Cached together with serviceUrl so that a changed property can be detected.
     */
    private static CustomerService service;

    interface CustomerService {
        @GET("customers/tracking")
        Call<List<CustomerTrackingResponseVO>> tracking(@Query("phone") String phone);

        @POST("customers")
        Call<CustomerVO> create(@Body CustomerRequestVO customerRequestVO);

        @PUT("customers/{id}")
        Call<CustomerVO> update(@Path("id") String id, @Body CustomerRequestVO customerRequestVO);
    }

    private static synchronized CustomerService service() {
        // Retrofit rejects a base URL whose path does not end in a slash, so a new value needs the
        // trailing slash the default has.
        String url = System.getProperty(BACKEND_URL_PROPERTY, "http://127.0.0.1:8080/");
        if (service == null || !url.equals(serviceUrl)) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            service = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setDateFormat(DATE_FORMAT).create()))
                    // Callbacks touch views, so they run on the main thread.
                    .callbackExecutor(mainThread::post)
                    .build()
                    .create(CustomerService.class);
            serviceUrl = url;
        }
        return service;
    }

    /**
     * Returns an unstarted Call; nothing is sent until the caller executes or enqueues it.
     */
    public static Call<List<CustomerTrackingResponseVO>> invokeCustomerTrackingService(String phone) {
        return service().tracking(phone);
    }

    public static Call<CustomerVO> createCustomerService(CustomerRequestVO customerRequestVO) {
        return service().create(customerRequestVO);
    }

    public static Call<CustomerVO> updateCustomerService(String id, CustomerRequestVO customerRequestVO) {
        return service().update(id, customerRequestVO);
    }
}
