/*
 * Shows a login form inside its host activity. Once both fields pass validation, it hands the
 * entered login and password to the device credential store and finishes the activity. Cancel
 * finishes the activity without storing anything. The views are resolved lazily through
 * requireView(), so they are wired in onViewCreated, after inflation. Each entry's error marker is
 * cleared as soon as its text changes, so a validation error shows only until the user edits that
 * field.
 */
package com.quabelix.android.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.quabelix.android.R
import com.quabelix.android.activities.stoptimer.ProcessedReceiptRequest
import com.quabelix.android.fragments.WebApiFragment
import com.quabelix.android.services.DeviceIdService

class LoginFormFragment : WebApiFragment<ProcessedReceiptRequest>() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_login_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        cancelButton.setOnClickListener {
            requireActivity().finish()
        }

        // While validation fails, nothing is stored and the activity stays open; validate() has
        // already marked the offending field.
        loginButton.setOnClickListener {
            if (validate()) {
                DeviceIdService.getInstance().deviceCredentialStore.storeLoginData(
                    loginEntry.text.toString(),
                    passwordEntry.text.toString()
                )

                requireActivity().finish()
            }
        }

        loginEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                loginEntry.error = null
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        passwordEntry.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                passwordEntry.error = null
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
    }

    /**
     * Checks the login before the password and stops at the first blank one, so at most one field
     * shows an error and takes focus. Whitespace-only text counts as blank.
     */
    private fun validate(): Boolean {
        return when {
            loginEntry.text.isNullOrBlank() -> {
                loginEntry.error = "Login can't be empty"
                loginEntry.requestFocus()
                false
            }
            passwordEntry.text.isNullOrBlank() -> {
                passwordEntry.error = "Password can't be empty"
                passwordEntry.requestFocus()
                false
            }
            else -> true
        }
    }

    /**
     * Each lazy lookup caches its first result, and touching one before the view exists makes
     * requireView() throw.
     */
    val cancelButton by lazy { requireView().findViewById<Button>(R.id.login_form_cancel)}
    val loginButton by lazy { requireView().findViewById<Button>(R.id.login_form_login)}
    val loginEntry by lazy { requireView().findViewById<EditText>(R.id.login_form_login_entry)}
    val passwordEntry by lazy { requireView().findViewById<EditText>(R.id.login_form_password_entry)}

    companion object {
        /**
         * Passes the launching intent's extras through as the fragment arguments.
         */
        fun newInstance(activityIntent: Intent): LoginFormFragment {
            return LoginFormFragment().apply {
                arguments = activityIntent.extras
            }
        }
    }
}
