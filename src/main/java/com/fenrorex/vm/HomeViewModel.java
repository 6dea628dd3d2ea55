/*
 * Exposes the cached photo URL for the home screen and a loading flag. The constructor calls
 * Prefs.clearHomePreviewIfNewCalendarDay before reading the cached URL, so the first value is
 * whatever that call leaves in Prefs. refresh asks SnapRepository to refresh and cache, then
 * rereads Prefs whatever the outcome.
 */
package com.fenrorex.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.fenrorex.data.SnapRepository;
import com.fenrorex.storage.Prefs;

public class HomeViewModel extends AndroidViewModel {

    private final MutableLiveData<String> photoUrl = new MutableLiveData<>();
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>(false);

    public HomeViewModel(@NonNull Application app) {
        super(app);
        Prefs.clearHomePreviewIfNewCalendarDay(app);
        photoUrl.setValue(Prefs.getLastPhotoUrl(app));
    }

    public LiveData<String> getPhotoUrl() {
        return photoUrl;
    }

    public LiveData<Boolean> isLoading() {
        return loading;
    }

    public void refresh() {
        loading.postValue(true);
        // The callback ignores success and always rereads Prefs, so a failed refresh simply
        // reposts the cached URL.
        SnapRepository.getInstance().refreshTodayPhotoAndCache(getApplication(), success -> {
            photoUrl.postValue(Prefs.getLastPhotoUrl(getApplication()));
            loading.postValue(false);
        });
    }
}
