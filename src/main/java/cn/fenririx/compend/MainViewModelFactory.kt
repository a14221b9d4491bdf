/*
 * Builds MainViewModel for ViewModelProvider from the given context, wiring a ServerApi at the
 * registry's base URL and a SessionStore; modelClass is never checked, so every request gets a
 * MainViewModel cast to T.
 */
package cn.fenririx.compend

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class MainViewModelFactory(
    private val appContext: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // One repository serves both the view model and the backup service.
        val repository = StorageRepository(appContext)
        @Suppress("UNCHECKED_CAST")
        return MainViewModel(
            appContext = appContext,
            productApi = ServerApi(ProductRegistry.compend.apiBaseUrl),
            sessionStore = SessionStore(appContext),
            storage = repository,
            backupService = BackupService(repository)
        ) as T
    }
}
