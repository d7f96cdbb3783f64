/*
 * Shows the contact screen in the layout it shares with InfoFragment. The screen has a title, the
 * app version, and contact text with a tappable phone number and linkified addresses. Its buttons
 * return to the main screen or switch to service info. The version name, dialing and navigation
 * all need the host to be StartActivity.
 */
package ru.dallatec.ui

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.util.LinkifyCompat
import androidx.fragment.app.Fragment
import me.saket.bettermovementmethod.BetterLinkMovementMethod
import ru.dallatec.R

class ContactsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_info, container, false)

        view.findViewById<TextView>(R.id.infoTitle)
            .setText(R.string.contact_info_title)

        view.findViewById<TextView>(R.id.infoVersion).apply {
            // This cast throws if any other activity hosts the fragment; the same holds for each
            // click handler below.
            text = "Версия ${(activity as StartActivity).versionName}"
        }

        view.findViewById<TextView>(R.id.infoText).apply {
            // support@ address
            val sharedPref = requireContext().getSharedPreferences(
                StartActivity.PREFERENCES,
                Context.MODE_PRIVATE
            )
            // The support email is read from shared preferences, with a built-in default when none
            // is saved.
            val contacts = getString(
                R.string.contact_info,
                sharedPref.getString("email", "support@company.example")
            )

            // Номер телефона
            val phone = "8-800-000-00-00"
            // The formatted text must contain this exact phone string, because its index sets the
            // span bounds. For example, a start at 40 gives the range 40 to 55 for the 15
            // characters.
            val idxPhone = contacts.indexOf(phone)
            val spanString = SpannableStringBuilder()
            spanString.append(contacts)
            spanString.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    (activity as StartActivity).dial(phone)
                }
            }, idxPhone, idxPhone + phone.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

            setText(spanString, TextView.BufferType.SPANNABLE)
            // Runs after the phone span is set and adds links for web addresses, emails and other
            // phone-like text. BetterLinkMovementMethod then makes the spans respond to taps.
            LinkifyCompat.addLinks(this, Linkify.ALL)
            movementMethod = BetterLinkMovementMethod.getInstance()
        }

        view.findViewById<View>(R.id.button).setOnClickListener {
            (activity as StartActivity).showMainActivity()
        }

        view.findViewById<TextView>(R.id.buttonInfo).apply {
            setText(R.string.service_info_title)
            setOnClickListener {
                (activity as StartActivity).showServiceInfo()
            }
        }

        return view
    }
}
