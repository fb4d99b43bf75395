/*
 * Collects rows that describe a game setup and turns them into a table of centred labels. The add
 * methods queue rows and return the builder so calls can be chained. build() then asks each row,
 * in insertion order, to add its label. Every row reads the setup's current options at that
 * moment, so the table shows the options as they are when build() runs. Indexed rows map an
 * integer option value to a bundle key, and boolean rows show a yes/no phrase.
 */
package org.welvidex.fpack.widget;

import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.IntMap;

import org.welvidex.backgammon.model.GameSetup;
import org.welvidex.dpifont.SnappingLabel;

public final class InfoBuilder {

  final Skin skin;
  final I18NBundle bundle;
  final GameSetup<?> source;

  private final Array<Row> rows;

  public InfoBuilder(Skin skin, I18NBundle bundle, GameSetup<?> source) {
    this.skin = skin;
    this.rows = new Array<Row>();
    this.bundle = bundle;
    this.source = source;
  }

  interface Row {

    void addTo(Table table);
  }

  public InfoBuilder addText(String text) {
    rows.add(new TextRow(text));
    return this;
  }

  public InfoBuilder addBoolean(String id, String title) {
    rows.add(new BooleanRow(id, title));
    return this;
  }

  /**
   * All calls with the same id share one row. The first call creates it at that point in the
   * order; later calls add or replace the key for another option value.
   */
  public InfoBuilder addValue(String id, int option, String key) {
    for (Row row : rows) {
      if (row instanceof IndexedRow) {
        IndexedRow irow = (IndexedRow) row;
        if (irow.key.equals(id)) {
          irow.values.put(option, key);
          return this;
        }
      }
    }
    IndexedRow irow = new IndexedRow(id);
    irow.values.put(option, key);
    rows.add(irow);
    return this;
  }

  public Table build() {
    Table table = new Table();
    table.defaults().pad(2);

    for (Row row : rows) {
      row.addTo(table);
    }
    // Returns null when no row added a label, for example when every row is indexed and its option
    // value has no mapped key.
    return table.getChildren().size == 0 ? null : table;
  }

  final class IndexedRow implements Row {

    final IntMap<String> values;
    final String key;

    public IndexedRow(String key) {
      values = new IntMap<String>();
      this.key = key;
    }

    @Override
    public void addTo(Table table) {
      // Only the option's current value picks the text; a value with no mapped key adds nothing to
      // the table.
      int index = source.getOptions().getInteger(key);
      String val = values.get(index);

      if (val != null) {
        table.add(new SnappingLabel(bundle.get(val), skin)).center().expand().row();
      }
    }
  }

  final class BooleanRow implements Row {

    private final String key;
    private final String val;

    public BooleanRow(String key, String val) {
      this.key = key;
      this.val = val;
    }

    @Override
    public void addTo(Table table) {
      // The option is passed to the bundle's "boolean.yes.no" format as 1 or 0, along with the
      // localized title.
      table.add(new SnappingLabel(bundle.format(
        "boolean.yes.no", bundle.get(val), source.getOptions().getBoolean(key) ? 1 : 0),
        skin)).center().expand().row();
    }
  }

  final class TextRow implements Row {

    private final String text;

    public TextRow(String text) {
      this.text = text;
    }

    @Override
    public void addTo(Table table) {
      table.add(new SnappingLabel(text, skin)).center().expand().row();
    }
  }
}
