/*
 * Runs a network speed test page and routes the user through up to three ads before a result
 * screen appears. Lifecycle callbacks gate a one-time ad load and button binding. The start button
 * toggles a SpeedTester whose listeners push delay, download and upload values into the views.
 * When a test completes, a delayed step shows the speed interstitial, or else the exit
 * interstitial, or else the result directly, and each ad's close listener hands control to the
 * next stage until showResult swaps the meter for the result tip and banner. Shared flags record
 * which ads have loaded so that later stages pick only ready ones.
 */
package com.obraren.wifi_safe.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.lorvaria.base.ui.BaseFragment
import com.obraren.sceneadsdk.adcore.ad.data.result.NativeAd
import com.obraren.sceneadsdk.adcore.core.AdWorkerParams
import com.obraren.sceneadsdk.base.common.ad.SceneAdRequest
import com.obraren.wifi_safe.R
import com.obraren.wifi_safe.view.SpeedMeterView

import java.util.Locale

import unnamed.AdListenerAdapter
import unnamed.AdLoader
import unnamed.AdRender
import unnamed.AdRenderFactory
import unnamed.AppContextProvider
import unnamed.ThreadUtils
import unnamed.SpeedFormatUtils
import unnamed.SpeedTestAdRender
import unnamed.SpeedTester
import unnamed.StringUtils

class SpeedTestFragment : BaseFragment() {

    // 速度测试相关
    private var isTesting = false
    /**
     * Replaced on each startTest call; the previous instance is stopped first so only one tester
     * reports into the views.
     */
    private var speedTester: SpeedTester? = null
    /**
     * Used only to drop pending callbacks and messages when a test starts; created in
     * onViewCreated.
     */
    private var handler: Handler? = null
    /**
     * Read by the delayed ad step in showVideoTip, which does nothing while this is true.
     */
    private var isDelayDone = false

    // 广告相关
    private var speedAd: AdLoader? = null
    /**
     * Set by load callbacks and read later to decide which ad, if any, to show; an ad that never
     * loads leaves its flag false and its stage is skipped.
     */
    private var speedAdLoaded = false

    private var exitAd: AdLoader? = null
    private var exitAdLoaded = false

    private var bannerAd: AdLoader? = null
    private var bannerAdLoaded = false

    /**
     * Together with resumed and pendingFirstLoad, this lets startPageLoad run once, from whichever
     * of onViewCreated and onResume finds the view made and the fragment resumed.
     */
    private var viewCreated = false
    private var resumed = false
    private var pendingFirstLoad = true

    override val isSwipeBackEnabled: Boolean
        get() = false

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        viewCreated = true
        return inflater.inflate(R.layout.fragment_speed_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        handler = Handler()
        // On first creation resumed is normally still false here, so onResume usually triggers the
        // load instead.
        if (viewCreated && resumed && pendingFirstLoad) {
            startPageLoad()
        } else if (!pendingFirstLoad) {
            // A view made again, e.g. on a return from the back stack, needs its own listener.
            bindStartButton()
        }
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (viewCreated && pendingFirstLoad) {
            startPageLoad()
        }
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * 首次进入时加载广告并绑定测速按钮
     */
    private fun startPageLoad() {
        // Cleared before loading so that a later onResume or view re-creation never loads the ads
        // a second time.
        pendingFirstLoad = false
        loadAds()
        bindStartButton()
    }

    /**
     * 绑定测速点击事件
     */
    private fun bindStartButton() {
        // requireView throws if there is no view, so this is reached only from paths where the
        // view has been created.
        requireView().findViewById<TextView>(R.id.tv_start_speed).setOnClickListener {
            toggleTest()
        }
    }

    /**
     * 加载测速相关广告
     */
    private fun loadAds() {
        // 加载速度页广告
        speedAd = AdLoader(activity, SceneAdRequest("1217"))

        // A failed load and a close both hand off to the exit interstitial when it is ready, and
        // otherwise to the result page.
        speedAd?.setAdListener(object : AdListenerAdapter() {
            override fun onAdLoaded() {
                speedAdLoaded = true
            }

            override fun onAdFailed(msg: String) {
                // 测速插屏加载失败，显示退出插屏
                if (exitAdLoaded) {
                    exitAd?.show(activity)
                } else {
                    // 退出页插屏也加载失败，显示结果
                    showResult()
                }
            }

            override fun onAdClosed() {
                if (exitAdLoaded) {
                    // 显示退出插屏
                    exitAd?.show(activity)
                } else {
                    // 退出页插屏也加载失败，显示结果
                    showResult()
                }
            }
        })

        // The loads start at once, so all three ads are fetching while the user runs the test.
        speedAd?.load()

        // 加载退出页广告
        exitAd = AdLoader(activity, SceneAdRequest("1218"))
        exitAd?.setAdListener(object : AdListenerAdapter() {
            override fun onAdLoaded() {
                exitAdLoaded = true
            }

            override fun onAdClosed() {
                showResult()
            }
        })

        exitAd?.load()

        // 加载结果页 banner
        val params = AdWorkerParams()
        params.setBannerContainer(view?.findViewById<FrameLayout>(R.id.fl_ad_container))
        // The factory ignores its arguments and always renders into the page's own
        // fl_ad_container.
        params.setCusStyleRenderFactory(object : AdRenderFactory {
            override fun getNativeAdRender(i: Int, context: Context, adContainer: ViewGroup, nativeAd: NativeAd<*>?): AdRender {
                return SpeedTestAdRender(activity, view?.findViewById<FrameLayout>(R.id.fl_ad_container))
            }
        })
        // The banner is the only loader given params, which carry the container and render factory
        // set above.
        bannerAd = AdLoader(activity, SceneAdRequest("1219"), params)
        bannerAd?.setAdListener(object : AdListenerAdapter() {
            override fun onAdLoaded() {
                // 检查广告容器是否开启显示，如果开启，则展现广告
                val bannerAdContainer = view?.findViewById<FrameLayout>(R.id.fl_ad_container)
                // If the result page is not showing yet, the flag set below lets showResult
                // display the banner later instead.
                if (bannerAdContainer != null && bannerAdContainer.visibility == View.VISIBLE) {
                    bannerAd?.show(activity)
                }
                bannerAdLoaded = true
            }
        })

        bannerAd?.load()

    }


    /**
     * 切换到测速结果页
     */
    private fun showResult() {
        // 停止测速
        if (speedTester != null && isTesting) {
            // Stops a tester that is still running, for example when an ad callback leads here
            // mid-test; isTesting itself is left unchanged.
            speedTester?.stop()
        }

        // 显示结果页广告容器
        val bannerAdContainer = view?.findViewById<FrameLayout>(R.id.fl_ad_container)
        bannerAdContainer?.visibility = View.VISIBLE

        // 广告没有加载完成时，需要等待广告加载完成才能展示广告
        if (bannerAd != null && bannerAdLoaded) {
            // When the banner is still loading, its onAdLoaded shows it instead, because the
            // container is now visible.
            bannerAd?.show(activity)
        }

        // 隐藏仪表盘
        view?.findViewById<TextView>(R.id.tv_result_tip)?.visibility = View.VISIBLE
        // The tip is made visible before its text is filled in; the meter, speed info, scale and
        // start button are then set to GONE so they take no layout space.
        showResultTip()
        view?.findViewById<SpeedMeterView>(R.id.view_speed_meter)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.ll_cur_speed_info)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.rl_speed_scale)?.visibility = View.GONE
        view?.findViewById<TextView>(R.id.tv_start_speed)?.visibility = View.GONE
    }

    private fun showResultTip() {
        val ratio = 75
        val html = String.format(Locale.CHINA, "您的网速领先全国<font color = '#FFFC7D'><big><big><big><b>%d%%</b></big></big></big></font>的用户", ratio)
        view?.findViewById<TextView>(R.id.tv_result_tip)?.text = Html.fromHtml(html)
    }

    private fun resetDisplay() {
        view?.findViewById<TextView>(R.id.tv_delay_desc)?.text = "--"
        view?.findViewById<TextView>(R.id.tv_download_desc)?.text = "--"
        view?.findViewById<TextView>(R.id.tv_upload_desc)?.text = "--"
        view?.findViewById<TextView>(R.id.tv_cur_speed)?.text = " "
        view?.findViewById<SpeedMeterView>(R.id.view_speed_meter)?.reset()
    }

    private fun startTest() {
        if (handler != null) {
            handler?.removeCallbacksAndMessages(null)
        }
        if (speedTester != null) {
            speedTester?.stop()
        }
        // Every listener reaches the views through the nullable view, so callbacks that arrive
        // after the view is gone change nothing.
        speedTester = SpeedTester.Builder().setDelayListener(object : SpeedTester.DelayListener {
            override fun onDelay(delay: String?) {
                if (delay == null) {
                    Toast.makeText(AppContextProvider.getInstance().getContext(), "当前无网络，请检查网络后再试试", Toast.LENGTH_SHORT).show()
                    view?.findViewById<TextView>(R.id.tv_delay_desc)?.text = "--"
                } else {
                    // The delay arrives as a string, is parsed to a double and is shown with zero
                    // decimal places.
                    view?.findViewById<TextView>(R.id.tv_delay_desc)?.text = StringUtils.formatDouble(java.lang.Double.parseDouble(delay), 0)
                }
            }
        }).setSpeedListener(object : SpeedTester.SpeedListener {
            override fun onComplete() {
                showVideoTip()
            }

            override fun onSpeedUpdate(download: Long, upload: Long) {
                showSpeed(download, upload)
            }

            override fun onSpeedResult(download: Long, upload: Long) {
                if (download == -1L && upload == -1L) {
                }

                // A pair of -1 values goes through showSpeed to the reset display; any other pair
                // is the final reading, after which the button returns to its idle state.
                showSpeed(download, upload)
                isTesting = false
                updateStartButton(isTesting)
            }
        }).setCount(100).setInterval(2000L).build()
        // Completion later triggers showVideoTip through onComplete, which starts the ad chain.
        speedTester?.start()
    }

    private fun updateStartButton(testing: Boolean) {
        // Text, color and background switch together so the button always matches the testing
        // state passed in.
        view?.findViewById<TextView>(R.id.tv_start_speed)?.setTextColor(if (testing) Color.WHITE else -0xfe5701)
        view?.findViewById<TextView>(R.id.tv_start_speed)?.text = if (testing) "中止测速" else "开始测速"
        view?.findViewById<TextView>(R.id.tv_start_speed)?.setBackgroundResource(if (testing) R.drawable.bg_fff_crn20_stroke2 else R.drawable.bg_33000_crn20)
    }

    private fun showSpeed(download: Long, upload: Long) {
        if (download == -1L && upload == -1L) {
            // 网速测试失败或重置页面
            resetDisplay()
        } else {
            // Only the first element of the formatted array is displayed.
            val downloadStrings = SpeedFormatUtils.formatSpeed(download)
            view?.findViewById<TextView>(R.id.tv_download_desc)?.text = downloadStrings[0]
            // 下载速度换算，用于仪表盘和当前网速显示
            val downloadMb = download * 8 / 1024.0 / 128
            view?.findViewById<SpeedMeterView>(R.id.view_speed_meter)?.updateView(downloadMb.toFloat() / 100f)

            val uploadStrings = SpeedFormatUtils.formatSpeed(upload)
            view?.findViewById<TextView>(R.id.tv_upload_desc)?.text = uploadStrings[0]
            view?.findViewById<TextView>(R.id.tv_cur_speed)
                    ?.text = String.format(Locale.CHINA, "%.1f", downloadMb)
        }
    }

    private fun showVideoTip() {
        ToastUtils.make().setGravity(Gravity.BOTTOM, 0, SizeUtils.dp2px(80f)).setDurationIsLong(true)
                .show(LayoutInflater.from(AppContextProvider.getInstance().getContext()).inflate(R.layout.toast_speed_test_video_tip, null))

        // 5s 后展示插屏，广告不可用时跳转至结果展示页面
        ThreadUtils.postDelayed(Runnable {
            // Runs 5000 ms after completion; the ad chosen here then drives the rest of the flow
            // through its close listener.
            if (!isDelayDone) {
                if (speedAd != null && speedAdLoaded) {
                    // 显示测速页插屏
                    speedAd?.show(activity)
                } else if (exitAd != null && exitAdLoaded) {
                    // 显示退出插屏
                    exitAd?.show(activity)
                } else {
                    // 广告都加载失败，直接跳转至结果页
                    showResult()
                }
            }
        }, 5000L)
    }

    /**
     * 开始/停止测速
     */
    private fun toggleTest() {
        // Stopping keeps the last delay, download and upload texts and resets only the meter,
        // while starting clears everything first.
        if (isTesting) {
            // 正在测试时，停止测速
            isTesting = false
            if (speedTester != null) {
                speedTester?.stop()
            }
            updateStartButton(isTesting)
            view?.findViewById<SpeedMeterView>(R.id.view_speed_meter)?.reset()
        } else {
            isTesting = true
            // Cleared before startTest so stale values from a previous run do not show while the
            // new one begins.
            resetDisplay()
            startTest()
            updateStartButton(isTesting)
        }
    }

    /**
     * Stops the tester and destroys all three ad loaders; each one is still null if its setup
     * never ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (speedTester != null) {
            speedTester?.stop()
        }

        if (speedAd != null) {
            speedAd?.destroy()
        }

        if (exitAd != null) {
            exitAd?.destroy()
        }

        if (bannerAd != null) {
            bannerAd?.destroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
