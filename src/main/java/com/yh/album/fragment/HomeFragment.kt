/*
 * Shows Template items in a two-column staggered grid. It fills the grid first with ten locally
 * built entries, then replaces them with pages fetched through BasicRpc. requestTemplates is the
 * only loading path: a pull-down reloads page 1, and reaching the list bottom asks for the next
 * page. Each success either replaces the list (page 1) or appends to it, then advances pageIndex.
 * The loading and isLastPage flags, shared by both triggers, keep requests from overlapping and
 * stop paging after a short page. The templates list is handed to TemplateAdapter, and each change
 * to it is followed by a notify call.
 */
package com.yh.album.fragment

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.handmark.pulltorefresh.library.smartpull.SmartPullableLayout
import com.tangdou.datasdk.model.Template
import com.yh.album.R
import com.yh.album.adapter.TemplateAdapter
import com.yh.album.basic.rpc.BasicRpc
import com.yh.album.basic.rpc.ResultCallbackAdapter
import com.yh.album.basic.rpc.ResultCallback.PageInfo
import com.yh.album.basic.utils.ToastUtil
import com.yh.album.views.recyclerview.OnRcvScrollListener

class HomeFragment : BaseFragment() {
    /**
     * Assigned in setupRecyclerView; the RPC callbacks use it, so initViews must run before
     * requestTemplates.
     */
    private lateinit var adapter: TemplateAdapter
    /**
     * True from the start of requestTemplates until either callback runs; pull-down and
     * bottom-scroll both skip loading while it is set.
     */
    private var loading = false
    /**
     * Only the bottom-scroll trigger checks this; a pull-down clears it so paging can resume.
     */
    private var isLastPage = false
    private val templates = ArrayList<Template>()
    /**
     * The page the next request asks for; it only grows after a non-empty success, so a failed or
     * empty page is asked for again.
     */
    private var pageIndex = 1
    private val columnCount = 2

    companion object {
        fun newInstance(): HomeFragment = HomeFragment()
    }

    override fun loadData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view recreated from the back stack starts again from the placeholders and page 1.
        templates.clear()
        pageIndex = 1
        isLastPage = false
        // Placeholders go in before the adapter is built so the grid shows them at once; the
        // request comes last because its callbacks need the adapter.
        loadTestData()
        initViews()

        requestTemplates()
    }

    private fun initViews() {
        setupPullLayout()
        setupRecyclerView()
    }

    private fun setupPullLayout() {
        // Pull-up stays off; further pages come from the RecyclerView bottom listener instead.
        view!!.findViewById<SmartPullableLayout>(R.id.pull_layout)!!.setPullUpEnabled(false)
        view!!.findViewById<SmartPullableLayout>(R.id.pull_layout)!!.setOnPullListener(object : SmartPullableLayout.OnPullListener {
            override fun onPullDown() {
                // Resets paging and loads the first page again, as the first load does
                if (!loading) {
                    pageIndex = 1
                    isLastPage = false
                    requestTemplates()
                }
                // Runs even when a load was skipped, so the pull indicator stops after 1000 ms;
                // the recycler_view lookup skips this once the fragment has no view.
                view!!.findViewById<SmartPullableLayout>(R.id.pull_layout)!!.postDelayed(Runnable { if (view?.findViewById<RecyclerView>(R.id.recycler_view) != null) view!!.findViewById<SmartPullableLayout>(R.id.pull_layout)!!.stopPullBehavior() }, 1000)
            }

            override fun onPullUp() {

            }
        })
    }

    private fun setupRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.recycler_view)!!.addOnScrollListener(object : OnRcvScrollListener() {
            override fun onBottom() {
                if (!loading && !isLastPage)
                    requestTemplates()
            }

            override fun onScrolled(dx: Int, dy: Int) {

            }
        })

        val mLayoutManager = StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL)
        view!!.findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = mLayoutManager

        adapter = TemplateAdapter(hostActivity, templates)
        view!!.findViewById<RecyclerView>(R.id.recycler_view)!!.adapter = adapter
    }

    fun loadTestData() {
        for (i in 0..9) {
            println("i---$i")
            val template = Template()
            template.setTemplate_name("测试数据$i")

            templates.add(template)
        }
        println(templates[0].getTemplate_name())
    }
    /**
     * Example: page 1 returns 20 items with pageSize 20, so the list is replaced, isLastPage is
     * false and pageIndex is 2. Page 2 returns 5, which are inserted at 20..24, setting isLastPage
     * true and pageIndex 3.
     */
    private fun requestTemplates() {
        loading = true
        BasicRpc.getInstance().execute(this, BasicRpc.getBasicService().getTemplateList(pageIndex), object : ResultCallbackAdapter<List<Template>>() {
            override fun onSuccess(result: List<Template>?, pageInfo: PageInfo) {
                if (result != null && result.isNotEmpty()) {
                    // Page 1 replaces the placeholders and any earlier pages, which is why a
                    // pull-down resets pageIndex to 1.
                    if (pageIndex == 1) {
                        templates.clear()
                        templates.addAll(result)
                        adapter.notifyDataSetChanged()
                    } else {
                        // Read before addAll so the inserted range starts at the first new
                        // position.
                        val oldSize = templates.size
                        val addSize = result.size
                        templates.addAll(result)
                        adapter.notifyItemRangeInserted(oldSize, addSize)
                    }

                    // A page shorter than the page size means nothing more is left to load
                    isLastPage = result.size < pageInfo.pageSize
                    pageIndex++
                }
                loading = false
                view!!.findViewById<SmartPullableLayout>(R.id.pull_layout)!!.stopPullBehavior()
            }

            // pageIndex is left unchanged, so the next trigger retries the same page.
            override fun onFailure(message: String?, code: Int) {
                loading = false
                view!!.findViewById<SmartPullableLayout>(R.id.pull_layout)!!.stopPullBehavior()
                ToastUtil.getInstance().showToastMessage(message)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A request still running has no view to fill; the recreated view loads page 1 again.
        clearDisposables()
    }
}
