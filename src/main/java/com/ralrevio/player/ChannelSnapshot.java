package com.ralrevio.player;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Immutable, fully materialized live catalogue. Building and selecting check for thread
 * interruption and throw CancellationException.
 */
final class ChannelSnapshot {
  static final String HISTORY = "\u0000receiver-history", FAVORITES = "\u0000receiver-favorites";
  final List<Core.Item> rows; final List<String> categoryKeys; final List<String> categoryLabels;
  final Map<String, Integer> indexById, categoryPositions;
  final Set<String> favoriteIds; private final List<Core.Item> historyRows; private final String[] familyByIndex;
  private final Map<String,String> categoryById; private final List<String> categoryLabelsBase; private final String historyLabel;

  ChannelSnapshot(List<Core.Item> items, ChannelPrefs.Snapshot prefs, boolean arabic, String allLabel) {
    this(items, prefs, arabic, allLabel, Collections.emptyList());
  }

  ChannelSnapshot(List<Core.Item> items, ChannelPrefs.Snapshot prefs,
      boolean arabic, String allLabel, List<String> historyIds) {
    List<Core.Item> rowValues = new ArrayList<>(items); Map<String,Integer> indexes = new HashMap<>();
    LinkedHashMap<String,Integer> counts = new LinkedHashMap<>();
    HashMap<String,String> categories = new HashMap<>();
    HashMap<String,Integer> families = new HashMap<>(); Set<String> favorites = new HashSet<>();
    familyByIndex = new String[rowValues.size()];
    for (int i=0;i<rowValues.size();i++){
      if ((i&127)==0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
      Core.Item item=rowValues.get(i); indexes.put(item.id,i);
      String category = item.group == null ? "" : item.group;
      category = category.replace('\u0000',' ').trim();
      if (category.isEmpty()) category = arabic ? "غير مصنف" : "Uncategorised";
      categories.put(item.id, category); counts.put(category, counts.getOrDefault(category,0)+1);
      String family=LiveCategories.family(item); familyByIndex[i]=family;
      families.put(family,families.getOrDefault(family,0)+1);
      if (prefs.favorite(item)) favorites.add(item.id);
    }
    List<String> keys = new ArrayList<>(); List<String> labels = new ArrayList<>();
    Map<String,Integer> positions = new HashMap<>(); List<Core.Item> historyValues=history(rowValues,indexes,historyIds);
    historyLabel=arabic?"سجل المشاهدة":"Watching history";
    keys.add(HISTORY); labels.add(historyLabel+" ("+historyValues.size()+")");
    positions.put(HISTORY,0);
    keys.add(FAVORITES); labels.add((arabic?"المفضلة":"Favourites")+" ("+favorites.size()+")");
    positions.put(FAVORITES,1);
    keys.add(""); labels.add(allLabel+" ("+rowValues.size()+")");
    positions.put("", 2);
    for (String family : LiveCategories.keys()) if (families.containsKey(family)) {
      positions.put(family, keys.size());
      keys.add(family); labels.add(LiveCategories.label(family,arabic)+" ("+families.get(family)+")");
    }
    for (Map.Entry<String,Integer> entry : counts.entrySet()) {
      positions.put(entry.getKey(), keys.size());
      keys.add(entry.getKey()); labels.add(entry.getKey()+" ("+entry.getValue()+")");
    }
    rows=Collections.unmodifiableList(rowValues); indexById=Collections.unmodifiableMap(indexes);
    categoryKeys=Collections.unmodifiableList(keys);
    categoryLabels=Collections.unmodifiableList(labels);
    categoryLabelsBase=categoryLabels;
    categoryPositions=Collections.unmodifiableMap(positions);
    favoriteIds=Collections.unmodifiableSet(favorites); categoryById=Collections.unmodifiableMap(categories);
    historyRows=Collections.unmodifiableList(historyValues);
  }

  ChannelSnapshot withHistory(List<String> historyIds) {
    List<Core.Item> updated=history(rows,indexById,historyIds);
    return historyRows.equals(updated)?this:new ChannelSnapshot(this,
        Collections.unmodifiableList(updated));
  }

  private ChannelSnapshot(ChannelSnapshot base, List<Core.Item> updatedHistory) {
    rows=base.rows; indexById=base.indexById; categoryPositions=base.categoryPositions;
    categoryKeys=base.categoryKeys; favoriteIds=base.favoriteIds; categoryById=base.categoryById;
    familyByIndex=base.familyByIndex; historyRows=updatedHistory; historyLabel=base.historyLabel;
    categoryLabelsBase=base.categoryLabelsBase;
    final String label=historyLabel+" ("+historyRows.size()+")";
    categoryLabels=Collections.unmodifiableList(new AbstractList<String>() {
      @Override public String get(int index){return index==0?label:categoryLabelsBase.get(index);}
      @Override public int size(){return categoryLabelsBase.size();}
    });
  }

  private static List<Core.Item> history(List<Core.Item> rows,Map<String,Integer> indexById,
      List<String> ids) {
    List<Core.Item> output=new ArrayList<>(); Set<String> seen=new HashSet<>();
    if (ids != null) for (int i=0;i<Math.min(ChannelHistory.LIMIT,ids.size());i++) {
      String id=ids.get(i); Integer index=indexById.get(id);
      if (index != null && seen.add(id)) output.add(rows.get(index));
    }
    return output;
  }

  ChannelSelection select(String category, boolean favoritesOnly, String selectedId,
      String emptyLabel) { return select(category,favoritesOnly,selectedId,emptyLabel,""); }

  ChannelSelection select(String category, boolean favoritesOnly, String selectedId,
      String emptyLabel, String query) {
    ChannelSelection indexed=selectRows(category,favoritesOnly,selectedId,emptyLabel,query);
    List<String> labels=new ArrayList<>();
    for (Core.Item item : indexed.rows) {
      int number=indexById.get(item.id)+1;
      labels.add(String.format(Locale.ROOT,"%03d  %s%s%s",number,
          item.id.equals(selectedId)?"▶ ":"",
          favoriteIds.contains(item.id)?"♥ ":"",item.name));
    }
    if (labels.isEmpty()) labels.add(emptyLabel);
    return new ChannelSelection(indexed.rows,Collections.unmodifiableList(labels),indexed.selected);
  }

  ChannelSelection selectRows(String category, boolean favoritesOnly, String selectedId,
      String emptyLabel, String query) {
    List<Core.Item> source=HISTORY.equals(category)?historyRows:rows;
    String normalized=query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
    if (category.isEmpty() && !favoritesOnly && normalized.isEmpty()) {
      return new ChannelSelection(rows,rows.isEmpty()?Collections.singletonList(emptyLabel):Collections.emptyList(),
          indexById.getOrDefault(selectedId,0));
    }
    if (HISTORY.equals(category) && !favoritesOnly && normalized.isEmpty()) {
      int selected=0; for(int i=0;i<historyRows.size();i++) if(historyRows.get(i).id.equals(selectedId)) {selected=i; break;}
      return new ChannelSelection(historyRows,
          historyRows.isEmpty()?Collections.singletonList(emptyLabel):Collections.emptyList(),selected);
    }
    List<Core.Item> output=new ArrayList<>(); int selected=0;
    for (int i=0;i<source.size();i++) {
      if ((i&127)==0 && Thread.currentThread().isInterrupted()) throw new CancellationException();
      Core.Item item=source.get(i);
      if ((!category.isEmpty() && !HISTORY.equals(category) && !FAVORITES.equals(category)
          && !category.equals(categoryById.get(item.id))
          && !category.equals(familyByIndex[indexById.get(item.id)]))
      || (favoritesOnly || FAVORITES.equals(category)) && !favoriteIds.contains(item.id)) continue;
      if (!normalized.isEmpty() && !item.name.toLowerCase(Locale.ROOT).contains(normalized)
          && !categoryById.get(item.id).toLowerCase(Locale.ROOT).contains(normalized)
          && !LiveCategories.label(familyByIndex[indexById.get(item.id)],true).contains(normalized)
          && !LiveCategories.label(familyByIndex[indexById.get(item.id)],false).toLowerCase(Locale.ROOT).contains(normalized)) continue;
      if (item.id.equals(selectedId)) selected=output.size();
      output.add(item);
    }
    return new ChannelSelection(Collections.unmodifiableList(output),
        output.isEmpty()?Collections.singletonList(emptyLabel):Collections.emptyList(),selected);
  }
}
