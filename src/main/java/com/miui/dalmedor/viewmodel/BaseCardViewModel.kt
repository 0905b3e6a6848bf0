/*
 * Base for the card view models: a subclass supplies a use case, and preload collects its card
 * holder data flow. The flow's progress is published as Loading, then Success for each value, or
 * Error, on a StateFlow the UI observes. The mutable state stays private and is exposed read-only.
 * It starts as Loading before any preload.
 */
package com.miui.dalmedor.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.miui.tsmclient.App
import com.miui.dalmedor.R
import com.miui.dalmedor.domain.CardHolderUseCase
import com.miui.dalmedor.entity.CardHolderDataVO
import com.miui.dalmedor.ui.BundleCallback
import com.miui.dalmedor.util.Logger
import tsm.error.ErrorCodeException
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

abstract class BaseCardViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = mutableState

    override fun onCleared() {
        super.onCleared()
        Logger.log("${this::class.java.simpleName} onCleared")
    }

    abstract val repository: CardHolderUseCase

    fun preload(preLoader: BundleCallback?) {
        // Each call starts a new collection in viewModelScope, which is cancelled when the view
        // model is cleared; earlier collections are not stopped, so repeated calls run side by
        // side.
        viewModelScope.launch {
            repository.loadCardHolderData(preLoader)
                .onStart {
                    // Set again before the flow starts, so a repeated preload shows Loading once
                    // more.
                    mutableState.emit(UiState.Loading)
                }.onEach {
                    mutableState.emit(UiState.Success(it))
                }.catch {
                    Logger.logError("an error occurred when queryCardList", it)
                    // ErrorCodeException gives its own message, IOException gives the network tip
                    // string, and anything else gives null. catch handles only upstream errors,
                    // and the flow completes after it emits Error.
                    val errorMsg = when(it){
                        is ErrorCodeException -> it.message
                        is IOException -> {getApplication<App>().resources.getString(R.string.error_network_tip)}
                        else -> null
                    }
                    mutableState.emit(UiState.Error(errorMsg))
                }.collect()
        }
    }

    sealed interface UiState {

        data class Success(val data: CardHolderDataVO?) : UiState
        data class Error(val errorMsg: String? = null) : UiState
        object Loading : UiState
    }
}
