/*
 * Shows the service information screen in the layout it shares with ContactsFragment, with the
 * version line blanked. One button goes back to the main screen and another switches to contacts;
 * both need the host to be StartActivity.
 */
package ru.dallatec.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import ru.dallatec.R

class InfoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_info, container, false)

        view.findViewById<TextView>(R.id.infoTitle)
            .setText(R.string.service_info_title)
        view.findViewById<TextView>(R.id.infoText)
            .setText(R.string.service_info)
        // Cleared here; ContactsFragment is the screen that fills this line with the version.
        view.findViewById<TextView>(R.id.infoVersion)
            .setText("")

        view.findViewById<View>(R.id.button).setOnClickListener {
            (activity as StartActivity).showMainActivity()
        }

        view.findViewById<TextView>(R.id.buttonInfo).apply {
            setText(R.string.contact_info_title)
            setOnClickListener {
                (activity as StartActivity).showContactInfo()
            }
        }

        return view
    }
}
