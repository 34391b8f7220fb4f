package com.prinovia.demo

import android.view.ViewGroup
import android.webkit.WebView

// El WebView que MainActivity pone de contenido.
fun web(a: MainActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
