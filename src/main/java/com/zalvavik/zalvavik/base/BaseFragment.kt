package com.zalvavik.zalvavik.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment hosted by a BaseActivity: inflates getLayoutId() and hands the view to
 * onLayoutCreated, unless a subclass inflates its own view.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Set in onAttach; a host that is not a BaseActivity makes the cast there throw
     * ClassCastException.
     */
    lateinit var baseActivity: BaseActivity

    abstract fun getLayoutId(): Int

    abstract fun onLayoutCreated(view: View)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        baseActivity = context as BaseActivity
    }

    /**
     * onLayoutCreated runs before this returns, so getView() is still null inside it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(getLayoutId(), container, false)
        onLayoutCreated(view)
        return view
    }
}
