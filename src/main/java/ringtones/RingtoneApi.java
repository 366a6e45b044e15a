package ringtones;

import N3.d_2;

import P3.f_2;

import ads.AdsData;
import ads.CustomAdsData;

import com.aldabex.christmasringtones.entity.AppLiveData;
import com.aldabex.christmasringtones.entity.Ringtone;

import java.util.List;

public interface RingtoneApi {

    /**
     * Each method is tied to one JSON file name through its annotation. Renaming that file means
     * changing the string here.
     */
    @f_2("Ringtones.json")
    d_2<List<Ringtone>> getRingtones();

    @f_2("AppLiveData.json")
    d_2<AppLiveData> getAppLiveData();

    @f_2("AdsData.json")
    d_2<List<AdsData>> getAdsData();

    @f_2("CustomAdsData.json")
    d_2<List<CustomAdsData>> getCustomAdsData();

}
