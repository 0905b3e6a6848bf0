/*
 * Gives BaseCardViewModel a DeviceCardHolderUseCase that runs on Dispatchers.IO, created lazily on
 * the first read of repository, such as inside preload.
 */
package com.miui.dalmedor.viewmodel

import android.app.Application
import com.miui.dalmedor.domain.DeviceCardHolderUseCase
import kotlinx.coroutines.Dispatchers

class CardDetailViewModel(application: Application) : BaseCardViewModel(application) {
    private val repositoryLazy : Lazy<DeviceCardHolderUseCase> = lazy { DeviceCardHolderUseCase(Dispatchers.IO) }
    override val repository by repositoryLazy
}
