package ru.dalnoto.prokat.ui.base

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity

import ru.dalnoto.prokat.Main2Activity
import ru.dalnoto.prokat.ui.AdminFragment
import ru.dalnoto.prokat.ui.MainFragment
import ru.dalnoto.prokat.ui.SettingsFragment
import ru.dalnoto.prokat.ui.StartFragment

@SuppressLint("StaticFieldLeak")
object FragmentsManager {
    const val FRM_NONE: Int = -1
    const val FRM_MAIN: Int = 0

    const val FRM_ADMIN: Int =1
    const val FRM_SETTING: Int =2
    const val FRM_START: Int =3

    var activity: AppCompatActivity? = null
    var containerLayoutId: Int = 0
    var curFragment: Int = FRM_NONE
    var prevFragment: Int = FRM_NONE

    /**
     * Holds one instance per key for the activity given to Init; Init empties it, so no fragment
     * outlives the activity it was made for.
     */
    var fragments: HashMap<Int, MyFragment> = HashMap()

    /**
     * Initialisation.
     *
     * @param act              is AppcompatActivity where all our fragments are placed into
     * @param contLayoutId, is ID of layout which is FrameLayout in general.
     */
    fun Init(act: AppCompatActivity, contLayoutId: Int) {
        // Must run before any changeContentFragment call, since without an activity no transaction
        // is made.
        activity = act
        containerLayoutId = contLayoutId
        fragments.clear()
    }

    // fragment is not initialized, receive for initialization
    fun getFragment(fragmentKey: Int): MyFragment? {
        // Fragments are created lazily and cached per key, so each key always maps to the same
        // instance.
        var fragment: MyFragment? = fragments.get(fragmentKey)
        if (fragment == null) {
            when (fragmentKey) {
                // FRM_NONE and unknown keys give null and are never cached.
                FRM_NONE -> fragment = null
                FRM_MAIN -> fragment = MainFragment()
                FRM_ADMIN -> fragment = AdminFragment()
                FRM_SETTING -> fragment = SettingsFragment()
                FRM_START -> fragment = StartFragment()

                else -> {
                    fragment = null
                }
            }
            if (fragment != null) fragments.put(fragmentKey, fragment)

        }
        return fragment
    }

    val currentFragment: MyFragment?
        get() = getFragment(curFragment)

    /**
     * Passes no bundle and skips the back stack, and because it swaps cur and prev, calling it
     * twice returns to the first fragment.
     */
    fun changeToPreviousFragment(): MyFragment? {
        return changeContentFragment(prevFragment, false)
    }

    fun changeContentFragment(index: Int, enableBackStack: Boolean): MyFragment? {
        return changeContentFragment(index, null, enableBackStack)
    }

    fun changeContentFragment(index: Int): MyFragment? {
        return changeContentFragment(index, null, true)
    }


    fun changeContentFragment(index: Int, bundle: Bundle?): MyFragment? {
        return changeContentFragment(index, bundle, true)
    }

    /**
     * Change fragment.
     *
     * @param index             is id of fragment which should be initialized or returned from list of
     * already initialized fragments
     * @param bundle            is bundle with data which is received via getArguments() method of
     * the new fragment
     * @param enableBackStack   whether the transaction is added to the back stack
     */
    fun changeContentFragment(index: Int, bundle: Bundle?, enableBackStack: Boolean): MyFragment? {
        if (timber.log.Timber.treeCount() > 0) timber.log.Timber.d("call changeContentFragment index:${index} enableBackStack:${enableBackStack}")
        var fragment = getFragment(index)
        if(fragment!=null)
        {
            try {
                // Arguments are set again on every switch, so a null bundle clears what the
                // previous call passed.
                fragment.setArguments(bundle)
                var trans=activity?.getSupportFragmentManager()?.beginTransaction()
                trans?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                // Replace drops whatever fragment the container held, so only one fragment is
                // shown at a time.
                trans?.replace(containerLayoutId, fragment);
                if(enableBackStack) trans?.addToBackStack(fragment::class.java.simpleName)
                trans?.commit();
                // The history is only updated once the switch is committed, so an unknown index or
                // a failed transaction leaves cur and prev untouched.
                prevFragment=curFragment
                curFragment=index

                // onShow runs straight after commit, which is asynchronous, so the fragment's view
                // may not exist yet.
                fragment.onShow()
                (activity as Main2Activity).curFragmentIdx = index;
            } catch (e: Exception) {
                e.printStackTrace();
                return null
            }
        }
        return fragment
    }

    fun restoreBackStack(name: String)
    {
        if (timber.log.Timber.treeCount() > 0) timber.log.Timber.d("call resterBackStack name:${name}")
        // The !! throws when no activity has been set, because a null count cannot be compared.
        if (activity?.getSupportFragmentManager()?.getBackStackEntryCount()!! > 0) {
            //Popping fragment
            activity?.getSupportFragmentManager()?.popBackStack(name,  FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (timber.log.Timber.treeCount() > 0) timber.log.Timber.d("Application quit!")
            activity?.finish();
            // The process is killed right after finish, so nothing runs after the activity is
            // closed.
            System.exit(0);
        }
    }


}
