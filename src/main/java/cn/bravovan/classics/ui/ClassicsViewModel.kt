package cn.bravovan.classics.ui

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this as the only DataStore on "settings"; two active for one file throw.
 */
private val Context.preferences: DataStore<Preferences> by preferencesDataStore(name = "settings")
