/*
 * Declares Retrofit GET calls for four JSON resources, each resolved against the base URL of
 * whatever Retrofit instance builds this interface, returning a Call that the caller must execute
 * or enqueue.
 */
package ringtones;

import retrofit2.Call;
import retrofit2.http.GET;

import ads.AdsData;
import ads.CustomAdsData;

import com.aldabex.christmasringtones.entity.AppLiveData;
import com.aldabex.christmasringtones.entity.Ringtone;

import java.util.List;

public interface RingtoneApi {

    @GET("Ringtones.json")
    Call<List<Ringtone>> getRingtones();

    @GET("AppLiveData.json")
    Call<AppLiveData> getAppLiveData();

    @GET("AdsData.json")
    Call<List<AdsData>> getAdsData();

    @GET("CustomAdsData.json")
    Call<List<CustomAdsData>> getCustomAdsData();

}
