package com.ralrevio.player;

import java.util.List;

/** Result of category and search selection: rows, labels and the selected index. */
final class ChannelSelection {
  final List<Core.Item> rows;
  final List<String> labels;
  final int selected;
  /**
   * Lists are kept as given, with no copy made.
   */
  ChannelSelection(List<Core.Item> rows, List<String> labels, int selected) {
    this.rows = rows;
    this.labels = labels;
    this.selected = selected;
  }
}
