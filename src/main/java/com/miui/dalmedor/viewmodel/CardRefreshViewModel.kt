/*
 * Gives BaseCardViewModel a CardHolderDataUseCase on Dispatchers.IO, built lazily on the first
 * read of repository.
 */
package com.miui.dalmedor.viewmodel

import android.app.Application
import com.miui.dalmedor.domain.CardHolderDataUseCase
import kotlinx.coroutines.Dispatchers

class CardRefreshViewModel(application: Application) : BaseCardViewModel(application) {

    override val repository by lazy { CardHolderDataUseCase(Dispatchers.IO) }
}
