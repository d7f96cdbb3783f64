/*
 * Builds the start screen. It loads a background image from the app assets, shows the host's
 * version name and wires three buttons to StartActivity's navigation methods. Every use casts the
 * host activity to StartActivity, so the fragment only works inside that activity.
 */
package ru.dallatec.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import java.io.InputStream

import ru.dallatec.R

class StartFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_start, container, false)

        // Declared outside the try so that finally can close the stream whether or not decoding
        // succeeded.
        var inputStream: InputStream? = null
        try {
            inputStream = context?.assets?.open("background.png")
            val drawable = Drawable.createFromStream(inputStream, null)
            view.findViewById<View>(R.id.root).background = drawable
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            inputStream?.close()
        }

        val textViewVersion = view.findViewById<TextView>(R.id.infoVersion)
        // Shows, for example, "V 2.4.0" when versionName is "2.4.0".
        textViewVersion.text = "V ${(activity as StartActivity).versionName}"

        view.findViewById<View>(R.id.button).setOnClickListener { (activity as StartActivity).showMainActivity() }
        view.findViewById<View>(R.id.buttonServiceInfo).setOnClickListener { (activity as StartActivity).showServiceInfo() }
        view.findViewById<View>(R.id.buttonContacts).setOnClickListener { (activity as StartActivity).showContactInfo() }

        return view
    }
}
