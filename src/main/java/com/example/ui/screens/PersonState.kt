/*
 * Loading states for a person: in progress, loaded with a RezkaPerson, or failed with a message.
 */
package com.example.ui.screens

import com.example.data.RezkaPerson

sealed interface PersonState {
    object Loading : PersonState
    data class Success(val person: RezkaPerson) : PersonState
    data class Error(val message: String) : PersonState
}
