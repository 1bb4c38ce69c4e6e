/*
 * Builds the scrollable home container and turns each tile frame into a clickable item whose
 * caption follows the tile's status text. `mode` clamps the stored preference, and `container`
 * puts either a GridLayout or a vertical column inside a ScrollView, with listeners that resize
 * things on each layout pass. `add` wraps a frame in an `Item` and appends it to the host that
 * `container` returned, choosing layout params by host type. `caption` rebuilds the subtitle and
 * runs again after every status change, while `columns` reads the grid's column count back from
 * the body.
 */
package dev.daltavik.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Home-screen layout strategies: these choose how the tile frames built by MainActivity are
// arranged, and how the mode and column count are derived.
final class HomeLayout {
    static final int ROW=0, GRID=1, LIST=2; // single-column cards, responsive grid, single-column list
    /**
     * Intercepting every touch keeps the tile frame from receiving events directly, so the item's
     * own listeners are the only touch path and forward clicks to the frame.
     */
    static final class Item extends LinearLayout { Item(Context c){super(c);} @Override public boolean onInterceptTouchEvent(MotionEvent e){return true;} }
    private HomeLayout() {}
    /**
     * Out-of-range preferences clamp to the nearest mode, e.g. 5 becomes LIST and -1 becomes ROW.
     */
    static int mode(Context c) { return Math.max(ROW, Math.min(LIST, Prefs.homeLayout(c))); }
    // Arrange the card body: a scrollable grid or list container.
    static ViewGroup container(MainActivity a, LinearLayout body, int m){
        body.setGravity(Gravity.TOP); body.setPadding(0,0,0,0);
        ScrollView sc=new ScrollView(a); sc.setVerticalScrollBarEnabled(false); sc.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sc.setClipToPadding(false); sc.setVerticalFadingEdgeEnabled(true); sc.setFadingEdgeLength(Ui.dp(a,32));
        // A height of 0 with weight 1 lets the scroll view take all of the body's remaining
        // height.
        body.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        int gap=Ui.dp(a,12), bottom=Ui.dp(a,90);
        if(m==GRID){
            GridLayout grid=new GridLayout(a); grid.setColumnCount(2); grid.setClipChildren(false);
            grid.setPadding(Ui.dp(a,8),Ui.dp(a,4),Ui.dp(a,8),bottom);
            sc.addView(grid,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
            sc.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{
                int avail=(r-l)-grid.getPaddingLeft()-grid.getPaddingRight();
                // At least two columns are used, each 150dp plus a gap; e.g. avail=700px at
                // density 1 gives (700+12)/162=4 columns, so w=min(190,(700-48)/4)=163.
                int cnt=Math.max(2,(avail+gap)/(Ui.dp(a,150)+gap));
                int w=Math.min(Ui.dp(a,190),(avail-gap*cnt)/cnt);
                if(grid.getColumnCount()!=cnt) grid.setColumnCount(cnt);
                for(int i=0;i<grid.getChildCount();i++){
                    View cell=grid.getChildAt(i);
                    GridLayout.LayoutParams p=(GridLayout.LayoutParams)cell.getLayoutParams();
                    // Each grid cell is taken to be a ViewGroup whose first child is the tile
                    // frame; setting its height to w makes the tiles square and replaces the 140dp
                    // set in `add`.
                    View card=((ViewGroup)cell).getChildAt(0);
                    ViewGroup.LayoutParams cp=card.getLayoutParams();
                    // Params are only reassigned when they differ, since setLayoutParams requests
                    // another layout and would trigger this listener again.
                    if(p.width!=w||cp.height!=w){ p.width=w; p.setMargins(gap/2,gap/2,gap/2,gap/2); cell.setLayoutParams(p); cp.height=w; card.setLayoutParams(cp); }
                }
            });
            return grid;
        } else {
            LinearLayout col=new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setClipChildren(false);
            col.setPadding(Ui.dp(a,12),Ui.dp(a,4),Ui.dp(a,12),bottom);
            FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.TOP|Gravity.CENTER_HORIZONTAL);
            sc.addView(col,cp);
            // Cap the single-column width on wide screens.
            sc.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{
                int w=Math.min(r-l, Ui.dp(a,640));
                // Width is compared first, so later layout passes at the same width cause no
                // further relayout.
                if(cp.width!=w){ cp.width=w; col.setLayoutParams(cp); }
            });
            return col;
        }
    }
    // Wrap a tile frame in its touch-target view and append it to the host container.
    static void add(MainActivity a, ViewGroup host, int m, FrameLayout frame){
        // The frame's tag must be a TileInfo, or the cast throws.
        MainActivity.TileInfo ti=(MainActivity.TileInfo)frame.getTag();
        boolean list=(m==LIST);
        Item item=new Item(a); item.setOrientation(list?LinearLayout.HORIZONTAL:LinearLayout.VERTICAL);
        item.setTag(ti); item.setFocusable(true); item.setClickable(true); item.setLongClickable(true);
        item.setContentDescription(ti.name); item.setForeground(a.ring(18,true));
        if(list){ item.setBackground(Ui.round(Ui.col(a,R.color.bn_card),Ui.dp(a,18),0,0)); item.setGravity(Gravity.CENTER_VERTICAL); item.setPadding(Ui.dp(a,8),Ui.dp(a,8),Ui.dp(a,12),Ui.dp(a,8)); }
        else { item.setPadding(0,0,0,Ui.dp(a,6)); }
        item.setOnClickListener(v->frame.performClick()); item.setOnLongClickListener(v->frame.performLongClick());
        // Returning false leaves the event unconsumed, so selection happens on press and click
        // handling still proceeds.
        item.setOnTouchListener((v,e)->{ if(e.getActionMasked()==MotionEvent.ACTION_DOWN) a.selectTile(item,false); return false; });
        // Focus, foreground ring and accessibility move to the item, so the wrapped frame is not a
        // second focus or accessibility target.
        frame.setForeground(null); frame.setFocusable(false); frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if(list){
            // The frame's overlays are shrunk before it is placed into the 56dp list square.
            compact(a,ti); item.addView(frame,new LinearLayout.LayoutParams(Ui.dp(a,56),Ui.dp(a,56)));
        } else {
            item.addView(frame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(a,140)));
        }
        LinearLayout textCol=new LinearLayout(a); textCol.setOrientation(LinearLayout.VERTICAL);
        TextView name=Ui.text(a,ti.name,list?16:14,R.color.bn_text,700); name.setMaxLines(list?1:2); name.setEllipsize(TextUtils.TruncateAt.END);
        TextView sub=Ui.text(a,"",12,R.color.bn_text_2,500); sub.setMaxLines(list?2:1); sub.setEllipsize(TextUtils.TruncateAt.END);
        if(!list){ name.setGravity(Gravity.CENTER); sub.setGravity(Gravity.CENTER); textCol.setPadding(Ui.dp(a,4),Ui.dp(a,6),Ui.dp(a,4),0); }
        textCol.addView(name,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); textCol.addView(sub,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams tp=list?new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1):new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        if(list) tp.setMarginStart(Ui.dp(a,14)); item.addView(textCol,tp);
        // Storing the subtitle view lets `caption` run; until this point `caption` returns early.
        ti.sub=sub;
        // Posting defers the caption refresh to a later pass of the UI queue rather than running
        // it inside the text-change callback.
        ti.st.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int st,int c,int af){}public void onTextChanged(CharSequence s,int st,int bef,int c){}public void afterTextChanged(Editable s){item.post(()->caption(ti));}});
        caption(ti);
        if(host instanceof GridLayout) host.addView(item,new GridLayout.LayoutParams()); else host.addView(item,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // In list mode, leave a flat gap between entries.
        if(list) ((LinearLayout.LayoutParams)item.getLayoutParams()).topMargin = host.getChildCount()>1?Ui.dp(a,8):0;
    }
    private static void compact(MainActivity a, MainActivity.TileInfo ti){
        // Each view is removed only while `ov` is still its parent, so a second `compact` call on
        // the same tile removes nothing more.
        if(ti.ot.getParent()==ti.ov) ((ViewGroup)ti.ov).removeView(ti.ot);
        if(ti.pb.getParent()==ti.ov) ((ViewGroup)ti.ov).removeView(ti.pb);
        // The ring shrinks to 34dp and the badge to 22dp with 2dp margins, to fit the 56dp list
        // frame.
        ViewGroup.LayoutParams rp=ti.ring.getLayoutParams(); rp.width=rp.height=Ui.dp(a,34); ti.ring.setLayoutParams(rp);
        ViewGroup.MarginLayoutParams bp=(ViewGroup.MarginLayoutParams)ti.badge.getLayoutParams(); bp.width=bp.height=Ui.dp(a,22); bp.setMargins(0,Ui.dp(a,2),Ui.dp(a,2),0); ti.badge.setLayoutParams(bp); ti.badge.setPadding(Ui.dp(a,2),Ui.dp(a,2),Ui.dp(a,2),Ui.dp(a,2));
    }
    static void caption(MainActivity.TileInfo ti){
        if(ti.sub==null) return;
        StringBuilder sb=new StringBuilder();
        if(ti.version!=null&&!ti.version.isEmpty()) sb.append(ti.version);
        // While working, a non-null workLine takes precedence; otherwise leading bullet characters
        // and whitespace are stripped from the status text before trimming.
        String status = ti.work && ti.workLine!=null ? ti.workLine : ti.st.getText().toString().replaceFirst("^[\\u25CF\\u2022\\s]+","").trim();
        // Status is shown while working, or when the ST_HIDDEN bit of kindOf is clear.
        if(!status.isEmpty() && (ti.work || (MainActivity.kindOf(ti.st)&MainActivity.ST_HIDDEN)==0)){
            // Version and status are joined with a middle dot, e.g. "1.2 · Running".
            if(sb.length()>0) sb.append(" \u00B7 ");
            sb.append(status);
        }
        // An empty caption hides the subtitle entirely, so the row takes up no extra height.
        ti.sub.setText(sb); ti.sub.setVisibility(sb.length()==0?View.GONE:View.VISIBLE);
    }
    static int columns(LinearLayout host){
        // Returns 1 when the body is null or empty, or was not built by `container`; the ROW and
        // LIST columns are LinearLayouts and also yield 1.
        if(host==null||host.getChildCount()==0||!(host.getChildAt(0) instanceof ScrollView)) return 1;
        View inner=((ScrollView)host.getChildAt(0)).getChildAt(0);
        return inner instanceof GridLayout ? ((GridLayout)inner).getColumnCount() : 1;
    }
}
