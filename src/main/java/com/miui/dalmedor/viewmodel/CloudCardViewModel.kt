/*
 * Gives BaseCardViewModel a CloudCardHolderUseCase on Dispatchers.IO, created lazily when
 * repository is first read, as preload does.
 */
package com.miui.dalmedor.viewmodel

import android.app.Application
import com.miui.dalmedor.domain.CloudCardHolderUseCase
import kotlinx.coroutines.Dispatchers

class CloudCardViewModel(application: Application) : BaseCardViewModel(application) {

    private val repositoryLazy : Lazy<CloudCardHolderUseCase> = lazy {  CloudCardHolderUseCase(Dispatchers.IO) }
    override val repository by repositoryLazy
}
