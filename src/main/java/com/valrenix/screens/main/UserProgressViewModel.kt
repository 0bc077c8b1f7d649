/*
 * Holds the user's learning progress for the UI as LiveData, along with a loading flag. It starts
 * from progress read from cache or storage, and saveProgress both publishes and persists a new
 * value. loadProgress fetches through UserRepository in viewModelScope and publishes only non-null
 * results.
 */
package com.valrenix.screens.main

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.valrenix.api.managers.user.UserRepository
import com.valrenix.api.models.content.Progress
import kotlinx.coroutines.launch

class UserProgressViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    private val _progress = MutableLiveData<Progress?>()

    val progress: LiveData<Progress?> = _progress

    private val _loading = MutableLiveData<Boolean>()

    val loading: LiveData<Boolean> = _loading

    /**
     * The setter is private so that progress changes only through saveProgress or loadProgress,
     * which keep this field and the LiveData in step.
     */
    var currentProgress: Progress? = UserRepository.getCachedOrStoredProgress(appContext)
        private set

    init {
        currentProgress?.let { _progress.value = it }
    }

    fun saveProgress(newProgress: Progress?) {
        // A null value is ignored, so the last progress stays visible and stored.
        if (newProgress == null) return
        currentProgress = newProgress
        _progress.value = newProgress
        UserRepository.persistProgress(appContext, newProgress)
    }

    fun setLoading(loading: Boolean) {
        // postValue lets callers on any thread change the flag.
        _loading.postValue(loading)
    }

    fun loadProgress(forceUpdate: Boolean = false) {
        viewModelScope.launch {
            // The loading flag is raised only for forced refreshes, but the finally block always
            // clears it, even if the fetch throws.
            if (forceUpdate) _loading.value = true

            try {
                val loadedProgress = UserRepository.getUserProgress(forceUpdate, appContext)
                if (loadedProgress != null) {
                    currentProgress = loadedProgress
                    _progress.value = loadedProgress
                }
            } finally {
                _loading.value = false
            }
        }
    }
}
