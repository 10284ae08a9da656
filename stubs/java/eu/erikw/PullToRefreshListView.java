// Stand-in for erikw's PullToRefreshListView: a ListView whose own text header pulls to refresh.
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;
    private TextView header;
    private FrameLayout holder;
    private int state = PULL, threshold;
    private float downY = -1;
    /**
     * These texts are empty by default here, so the header shows no text until they are set, while
     * the library has its own default texts.
     */
    private String textPull = "", textRelease = "", textRefreshing = "";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Date lastUpdated;
    private boolean showLastUpdated, lockScroll;
    private OnRefreshListener onRefreshListener;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        // The header is plain text that is shown and hidden at once, while the library's header
        // also has an arrow and a spinner and slides back into place.
        header = new TextView(getContext());
        header.setGravity(Gravity.CENTER);
        holder = new FrameLayout(getContext());
        holder.addView(header);
        addHeaderView(holder, null, false);
        setHeaderHeight(0);
    }

    private void setHeaderHeight(int height) {
        // A list measures a header of height 0 as wrap_content, so the holder shrinks round a gone text.
        header.setVisibility(height > 0 ? VISIBLE : GONE);
        header.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    private void setState(int s) {
        state = s;
        String text = s == PULL ? textPull : s == RELEASE ? textRelease : textRefreshing;
        if (showLastUpdated && lastUpdated != null)
            text += "\n" + dateFormat.format(lastUpdated);
        header.setText(text);
    }

    private boolean atTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state == REFRESHING)
            return lockScroll || super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY < 0 && atTop())
                    downY = ev.getY();
                if (downY >= 0) {
                    int pulled = (int) Math.max(0, (ev.getY() - downY) / 2);
                    setHeaderHeight(pulled);
                    setState(pulled > threshold ? RELEASE : PULL);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                if (state == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setRefreshing();
                    if (onRefreshListener != null)
                        onRefreshListener.onRefresh();
                } else {
                    setHeaderHeight(0);
                    setState(PULL);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    public void setRefreshing() {
        setHeaderHeight(threshold);
        setState(REFRESHING);
        setSelection(0);
    }

    public void onRefreshComplete() {
        lastUpdated = new Date();
        setHeaderHeight(0);
        setState(PULL);
    }

    public void setOnRefreshListener(OnRefreshListener l) {
        onRefreshListener = l;
    }

    public void setLockScrollWhileRefreshing(boolean lock) {
        lockScroll = lock;
    }

    public void setShowLastUpdatedText(boolean show) {
        showLastUpdated = show;
    }

    public void setLastUpdatedDateFormat(SimpleDateFormat format) {
        dateFormat = format;
    }

    public void setTextPullToRefresh(String text) {
        textPull = text;
        if (state == PULL)
            setState(PULL);
    }

    public void setTextReleaseToRefresh(String text) {
        textRelease = text;
    }

    public void setTextRefreshing(String text) {
        textRefreshing = text;
        if (state == REFRESHING)
            setState(REFRESHING);
    }

    /** Positions given to the listener do not count the header views. */
    @Override
    public void setOnItemClickListener(final OnItemClickListener l) {
        super.setOnItemClickListener(l == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every click is passed on here, while the library passes clicks on only when the
                // list is neither pulled nor refreshing.
                l.onItemClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }

    /** Positions given to the listener do not count the header views. */
    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener l) {
        super.setOnItemLongClickListener(l == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return l.onItemLongClick(parent, view, position - getHeaderViewsCount(), id);
            }
        });
    }
}
