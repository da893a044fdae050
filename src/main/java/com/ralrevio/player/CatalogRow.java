/*
 * Holds the nine values a catalogue load needs, so one object can serve as a Core.JsonRow. Each
 * accept call passes those values and the incoming row, in the same order, to the static
 * Core.catalogRow. The constructor sets the fields once, and they keep the very collection, batch,
 * publisher and future objects the caller supplied, so every row shares them.
 */
package com.ralrevio.player;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Forwards each catalogue row, with the captured state, to Core's catalogue handler. */
public final class CatalogRow implements Core.JsonRow {
  public final String kind;
  public final Set seenProviderIds;
  public final Map categories;
  public final String prefix;
  public final Core.Account account;
  public final List items;
  public final Core.CatalogBatch batch;
  public final Core.BatchPublisher publisher;
  public final Future future;

  public CatalogRow(String kind, Set seenProviderIds, Map categories, String prefix,
      Core.Account account, List items, Core.CatalogBatch batch,
      Core.BatchPublisher publisher, Future future) {
    this.kind = kind;
    this.seenProviderIds = seenProviderIds;
    this.categories = categories;
    this.prefix = prefix;
    this.account = account;
    this.items = items;
    this.batch = batch;
    this.publisher = publisher;
    this.future = future;
  }

  @Override public void accept(JSONObject row) throws Exception {
    Core.catalogRow(kind, seenProviderIds, categories, prefix, account, items, batch, publisher, future, row);
  }
}
