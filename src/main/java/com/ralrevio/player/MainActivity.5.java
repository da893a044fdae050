package com.ralrevio.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    App app; LinearLayout root; TextView heading,status; GridView grid; CardAdapter adapter; EditText search;
    ListView categories; ArrayAdapter<String> categoryAdapter; Button categoryNext,categoryPrevious,catalogNext,catalogPrevious; TextView categoryPageLabel,catalogPageLabel; int categoryRowHeight;
    /**
     * sortMode 3 is source order; the sort tool cycles 0 A–Z, 1 Z–A, 2 newest, 3 source.
     */
    List<Core.Item> shown=new ArrayList<>(); boolean tv,wide,favoritesOnly=false,watchlistOnly=false; int sortMode=3,scrollPosition=0,catalogPage,categoryPage;
    String group=""; String query="";
    final Handler catalogHandler=new Handler(Looper.getMainLooper());
    final List<String> categoryKeys=new ArrayList<>(),categoryLabels=new ArrayList<>();
    /**
     * Page sizes start at 1. A pendingCatalogIndex of -1 means no position is waiting to be
     * restored.
     */
    int catalogPageSize=1,categoryPageSize=1; int pendingCatalogIndex=-1;
    final Runnable searchDebounce=() -> render();
    void showCatalog(){
        // Pager buttons and labels are cleared first because only the wide, paged layout recreates
        // them. Every other layout leaves them null rather than pointing at views from an earlier
        // build.
        header(true); boolean paged=catalogPaged(); categoryNext=categoryPrevious=catalogNext=catalogPrevious=null; categoryPageLabel=catalogPageLabel=null;
        // The saved scroll position is used once. It moves into pendingCatalogIndex and is reset
        // to 0, so a later rebuild does not restore it again.
        if(scrollPosition>0)pendingCatalogIndex=scrollPosition; scrollPosition=0;
        LinearLayout work=new LinearLayout(this); work.setId(R.id.catalog_work); work.setOrientation(LinearLayout.HORIZONTAL); root.addView(work,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        LinearLayout side=column(); side.setId(R.id.catalog_rail);
        // Rail width in dp is 210 on TV, 142 when paged, otherwise 80. It also feeds the column
        // calculation below.
        int leftWidth=tv?210:paged?142:80; work.addView(side,new LinearLayout.LayoutParams(dp(leftWidth), LinearLayout.LayoutParams.MATCH_PARENT));
        LinearLayout tabs=column(); tabs.setId(R.id.catalog_tabs);
        // Stalker accounts get only the live tab. Any tab clears the favorites filter, group and
        // query before switching.
        for(String item:app.account!=null&&"stalker".equals(app.account.mode)?new String[]{"live"}:new String[]{"live","movie","series"}){Button b=button(t(item),()->{favoritesOnly=false;group="";query="";if(item.equals("live"))openReceiver();else openCatalog(item,false);});b.setTextSize(paged||!wide?11:13);b.setSingleLine(false);b.setMaxLines(2);b.setGravity(Gravity.CENTER);b.setPadding(dp(3),dp(2),dp(3),dp(2));b.setActivated(item.equals(app.kind));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(paged?36:wide?54:64));lp.setMargins(dp(2),dp(paged?1:3),dp(2),dp(paged?1:3));tabs.addView(b,lp);}
        side.addView(tabs); categories=new ListView(this); categories.setId(R.id.catalog_category_list); categories.setDividerHeight(dp(paged?3:4));
        categories.setOverScrollMode(paged?View.OVER_SCROLL_NEVER:View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        categories.setVerticalScrollBarEnabled(!paged);
        // When paged, the count is only the rows on the current category page, and positions are
        // mapped to global indexes. Out-of-range items read as "". Paged rows get a fixed height
        // of at least 1 px.
        categoryAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_activated_1,categoryLabels){@Override public int getCount(){return catalogPaged()?CatalogPages.count(categoryPage,categoryLabels.size(),categoryPageSize):categoryLabels.size();}@Override public String getItem(int position){int global=categoryGlobalPosition(position);return global>=0&&global<categoryLabels.size()?categoryLabels.get(global):"";}@Override public View getView(int position,View old,ViewGroup parent){TextView v=(TextView)super.getView(position,old,parent);int global=categoryGlobalPosition(position);v.setTextColor(Ui.foreground);v.setTextSize(catalogPaged()?11:12);v.setSingleLine(true);v.setEllipsize(TextUtils.TruncateAt.END);v.setTypeface(Ui.font(MainActivity.this));v.setGravity(Gravity.CENTER_VERTICAL);v.setMinHeight(catalogPaged()?0:dp(52));v.setPadding(dp(7),0,dp(7),0);v.setBackground(Ui.card(MainActivity.this));v.setActivated(global>=0&&global<categoryKeys.size()&&categoryKeys.get(global).equals(group));if(catalogPaged())v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,Math.max(1,categoryRowHeight)));return v;}};
        // Clicks pass the global category index, not the row position.
        categories.setAdapter(categoryAdapter); categories.setOnItemClickListener((parent,clicked,position,id)->selectCategory(categoryGlobalPosition(position)));
        if(wide){side.addView(categories,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
            // Page size depends on the laid-out list height, so configureCategoryPage is posted
            // after each layout. The identity check makes a listener left on a list from an
            // earlier build do nothing.
            if(paged){LinearLayout pager=new LinearLayout(this);pager.setGravity(Gravity.CENTER_VERTICAL);categoryPrevious=smallCatalogButton(x("السابق","Prev"),()->changeCategoryPage(-1));categoryPrevious.setId(R.id.category_page_previous);pager.addView(categoryPrevious,new LinearLayout.LayoutParams(0,dp(34),1));categoryPageLabel=text("",10);categoryPageLabel.setId(R.id.category_page_label);categoryPageLabel.setGravity(Gravity.CENTER);pager.addView(categoryPageLabel,new LinearLayout.LayoutParams(dp(44),dp(34)));categoryNext=smallCatalogButton(x("التالي","Next"),()->changeCategoryPage(1));categoryNext.setId(R.id.category_page_next);pager.addView(categoryNext,new LinearLayout.LayoutParams(0,dp(34),1));side.addView(pager,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(36)));categories.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->view.post(()->{if(view==categories)configureCategoryPage();}));}
        }else{categories.setVisibility(View.GONE);Button open=smallCatalogButton(x("التصنيفات","Categories"),this::chooseGroup);open.setSingleLine(false);open.setMaxLines(2);open.setContentDescription(t("categories"));side.addView(open,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)));}
        populateCategories();
        LinearLayout content=column(); content.setId(R.id.catalog_content); content.setPaddingRelative(dp(8),0,0,0); work.addView(content,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        LinearLayout controls=new LinearLayout(this); controls.setId(R.id.catalog_filters); controls.setGravity(Gravity.CENTER_VERTICAL);
        search=new EditText(this); search.setId(R.id.catalog_search); search.setTextSize(paged?12:14);search.setSingleLine(); search.setHint(t("search")); search.setTextColor(Ui.foreground); search.setHintTextColor(Ui.muted); search.setPadding(dp(5),0,dp(5),0); search.setText(query);
        // When paged, the search box stretches to fill the row; otherwise it has a fixed width.
        controls.addView(search,paged?new LinearLayout.LayoutParams(0,dp(40),1):new LinearLayout.LayoutParams(dp(wide?260:220),dp(44)));
        addCatalogTool(controls,R.id.catalog_voice,"🎙",x("البحث الصوتي","Voice search"),this::voiceSearch);
        if(!"live".equals(app.kind)){
            addCatalogTool(controls,R.id.catalog_categories,"☷",t("categories"),this::chooseGroup);
        }
        addCatalogTool(controls,R.id.catalog_favorite,favoritesOnly?"♥":"♡",t("favorites"),()->{favoritesOnly=!favoritesOnly;watchlistOnly=false;render();});
        if(!"live".equals(app.kind)){
            addCatalogTool(controls,R.id.catalog_watchlist,watchlistOnly?"★":"☆",x("أريد مشاهدته","Watchlist"),()->{watchlistOnly=!watchlistOnly;favoritesOnly=false;render();});
            addCatalogTool(controls,R.id.catalog_sort,sortMode==0?"A↕":sortMode==1?"Z↕":sortMode==2?"NEW":"↕",x("الترتيب: أبجدي تصاعدي، تنازلي، أو الأحدث","Sort: A–Z, Z–A, or newest first"),()->{sortMode=(sortMode+1)%4;render();});
        }
        // For live, this tool opens channel categories instead of year and rating filters.
        addCatalogTool(controls,R.id.catalog_filter,"live".equals(app.kind)?"☷":"⚙","live".equals(app.kind)?x("تصنيف القنوات: أطفال وأخبار ورياضة","Channel categories: kids, news and sports"):x("فلاتر السنة والتقييم","Year and rating filters"),this::advancedFilters);
        addCatalogTool(controls,R.id.catalog_refresh,"↻",t("refresh"),()->openCatalog(app.kind,true));
        if(paged)content.addView(controls,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(42)));
        else{HorizontalScrollView controlsScroll=new HorizontalScrollView(this);controlsScroll.setFillViewport(true);controlsScroll.setHorizontalScrollBarEnabled(false);controlsScroll.addView(controls,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));content.addView(controlsScroll,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));}
        heading=text("",11);heading.setSingleLine(true);heading.setEllipsize(TextUtils.TruncateAt.END);heading.setTextColor(Ui.muted);heading.setPadding(dp(3),dp(2),dp(3),dp(2));content.addView(heading,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(paged?20:24)));
        // Live always uses one column. Other kinds fit 170 dp columns on TV or 110 dp otherwise,
        // clamped to 1..6. For example, 411 dp wide, not TV, 80 dp rail gives 411-24-80-8=299, so
        // 2 columns.
        FrameLayout gridFrame=new FrameLayout(this); grid=new GridView(this);grid.setId(R.id.catalog_grid); int available=getResources().getConfiguration().screenWidthDp-(tv?56:wide?24:24)-leftWidth-8;int columns=app.kind.equals("live")?1:Math.max(1,Math.min(6,available/(tv?170:110)));grid.setNumColumns(columns);grid.setFocusable(true);
        grid.setHorizontalSpacing(dp(paged?6:8));grid.setVerticalSpacing(dp(paged?6:8));grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);grid.setSelector(Ui.shape(Ui.tint(70),Ui.accent,3,12,this));grid.setDrawSelectorOnTop(true);grid.setClipToPadding(true);grid.setPadding(dp(3),dp(3),dp(3),dp(paged?3:8));grid.setOverScrollMode(paged?View.OVER_SCROLL_NEVER:View.OVER_SCROLL_IF_CONTENT_SCROLLS);grid.setVerticalScrollBarEnabled(!paged); adapter=new CardAdapter(); grid.setAdapter(adapter);gridFrame.addView(grid,new FrameLayout.LayoutParams(-1,-1));
        status=text("",14);status.setGravity(Gravity.CENTER);status.setTextColor(Ui.muted);gridFrame.addView(status,new FrameLayout.LayoutParams(-1,-1));content.addView(gridFrame,new LinearLayout.LayoutParams(-1,0,1));
        if(paged){LinearLayout pager=new LinearLayout(this);pager.setGravity(Gravity.CENTER_VERTICAL);catalogPrevious=smallCatalogButton(x("السابق","Previous"),()->changeCatalogPage(-1));catalogPrevious.setId(R.id.catalog_page_previous);pager.addView(catalogPrevious,new LinearLayout.LayoutParams(dp(74),dp(34)));catalogPageLabel=text("",11);catalogPageLabel.setId(R.id.catalog_page_label);catalogPageLabel.setGravity(Gravity.CENTER);catalogPageLabel.setSingleLine();catalogPageLabel.setEllipsize(TextUtils.TruncateAt.END);pager.addView(catalogPageLabel,new LinearLayout.LayoutParams(0,dp(34),1));catalogNext=smallCatalogButton(x("التالي","Next"),()->changeCatalogPage(1));catalogNext.setId(R.id.catalog_page_next);pager.addView(catalogNext,new LinearLayout.LayoutParams(dp(74),dp(34)));content.addView(pager,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(36)));}
        grid.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->view.post(()->{if(view==grid)configureCatalogPage();}));
        // Null items are ignored. Long clicks are always consumed so they never also fire a normal
        // click.
        grid.setOnItemClickListener((p,v,i,id)->{Core.Item item=(Core.Item)adapter.getItem(i);if(item!=null)open(item);});grid.setOnItemLongClickListener((p,v,i,id)->{Core.Item item=(Core.Item)adapter.getItem(i);if(item!=null)itemOptions(item);return true;});
        // Page keys flip catalog pages when the grid is paged
        grid.setOnKeyListener((v,k,e)->{if(catalogPaged()&&e.getAction()==KeyEvent.ACTION_DOWN){if(k==KeyEvent.KEYCODE_PAGE_DOWN){changeCatalogPage(1);return true;}if(k==KeyEvent.KEYCODE_PAGE_UP){changeCatalogPage(-1);return true;}}return false;});
        // The text is restored on the search box before this listener is attached, so it does not
        // trigger a search. Each keystroke updates query at once, calls cancelRender and posts the
        // shared searchDebounce 180 ms later.
        search.addTextChangedListener(new TextWatcher(){public void afterTextChanged(Editable s){}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){query=s.toString();cancelRender();catalogHandler.postDelayed(searchDebounce,180);}});render();updateCatalogPager();updateCategoryPager();
    }
    Button smallCatalogButton(String text,Runnable action){Button button=button(text,action);button.setTextSize(10);button.setMinWidth(0);button.setMinimumWidth(0);button.setPadding(dp(2),0,dp(2),0);return button;}
    /**
     * Tools are 36 dp wide when paged and 44 dp otherwise. A named icon replaces the text symbol.
     */
    void addCatalogTool(LinearLayout row,int id,String text,String description,Runnable action){Button button=smallCatalogButton(text,action);button.setId(id);button.setTextSize(catalogPaged()?13:16);button.setContentDescription(description);button.setTooltipText(description);String icon=catalogToolIcon(id);if(icon!=null)Ui.centerSettingsIcon(button,icon);row.addView(button,new LinearLayout.LayoutParams(dp(catalogPaged()?36:44),dp(40)));}
    /**
     * Favorite and watchlist icons follow the current toggle state. Ids not listed here get no
     * icon.
     */
    String catalogToolIcon(int id){ if(id==R.id.catalog_refresh)return "refresh"; if(id==R.id.catalog_voice)return "voice"; if(id==R.id.catalog_categories)return "categories"; if(id==R.id.catalog_filter)return "live".equals(app.kind)?"categories":"filter"; if(id==R.id.catalog_favorite)return favoritesOnly?"favorite_active":"favorite"; if(id==R.id.catalog_watchlist)return watchlistOnly?"watchlist_active":"watchlist";if(id==R.id.catalog_sort)return"sort"; return null; }
    /**
     * Watchlist and sort are not added for live, so missing buttons are skipped. The sort button
     * is never marked activated.
     */
    void updateCatalogToolIcons(){for(int id:new int[]{R.id.catalog_favorite,R.id.catalog_watchlist,R.id.catalog_sort}){Button button=(Button)root.findViewById(id);if(button==null)continue;Ui.centerSettingsIcon(button,catalogToolIcon(id));button.setActivated(id==R.id.catalog_favorite?favoritesOnly:id==R.id.catalog_watchlist?watchlistOnly:false);if(id==R.id.catalog_sort)button.setContentDescription(x("الترتيب: ","Sort: ")+x(sortMode==0?"أبجدي تصاعدي":sortMode==1?"أبجدي تنازلي":sortMode==2?"الأحدث":"ترتيب المصدر",sortMode==0?"A–Z":sortMode==1?"Z–A":sortMode==2?"Newest":"Source order"));}}
    /**
     * Returns -1 for a position outside shown when the grid is not paged.
     */
    int catalogGlobalPosition(int visible){return catalogPaged()?CatalogPages.globalIndex(visible,catalogPage,shown.size(),catalogPageSize):visible>=0&&visible<shown.size()?visible:-1;}
    /**
     * Unlike catalogGlobalPosition, the unpaged case returns the position unchecked.
     */
    int categoryGlobalPosition(int visible){return catalogPaged()?CatalogPages.globalIndex(visible,categoryPage,categoryKeys.size(),categoryPageSize):visible;}
    /**
     * Without a grid, the anchor is the pending index, or 0 when none is pending. When paged, a
     * pending index wins if it falls on the current page or nothing is shown. Otherwise it is the
     * page start plus the first visible row.
     */
    int catalogVisibleAnchor(){if(grid==null)return Math.max(0,pendingCatalogIndex);if(!catalogPaged())return Math.max(0,grid.getFirstVisiblePosition());int start=CatalogPages.start(catalogPage,shown.size(),catalogPageSize),count=CatalogPages.count(catalogPage,shown.size(),catalogPageSize);if(pendingCatalogIndex>=0){if(shown.isEmpty())return pendingCatalogIndex;if(pendingCatalogIndex>=start&&pendingCatalogIndex<start+count)return pendingCatalogIndex;}return start+Math.max(0,grid.getFirstVisiblePosition());}
}
