/*
 * Turns a list of receipts into one flat, sectioned list for an adapter, and draws each item of
 * that list by its type code. categorizeReceipts splits the receipts through ReceiptsSet and walks
 * the categories in a fixed order: PO, Materials, Equipment, Tools, Parkings. Each non-empty
 * category becomes a title item, then its receipts (each optionally followed by its entries), then
 * a total item. It also sums every receipt into an overall total and notes whether any receipt
 * needs photo capture. renderView draws titles and totals itself and hands receipts and entries to
 * the two renderers built in the constructor.
 */
package com.quabelix.android.activities.receipts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelix.android.R;
import com.quabelix.android.data.Money;
import com.quabelix.android.data.Receipt;
import com.quabelix.android.data.ReceiptEntry;
import com.quabelix.android.data.ReceiptsSet;
import com.quabelix.android.data.ServerEnumSet;
import com.quabelix.android.data.visual.ObjectAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders receipt summary items: receipts, receipt entries, category titles and category totals.
 */
public final class CategoryReceiptRenderer implements ObjectAdapter.ViewSelector<ReceiptSummaryItem> {

    private final LayoutInflater inflater;
    private final ReceiptRenderer receiptRenderer;
    private final ReceiptEntryRenderer receiptEntryRenderer;

    /**
     * Both delegate renderers share this inflater, so every row in the list is inflated against
     * the same context.
     */
    public CategoryReceiptRenderer(LayoutInflater inflater) {
        this.inflater = inflater;
        this.receiptRenderer = new ReceiptAllRenderer(inflater);
        this.receiptEntryRenderer = new ReceiptEntryAllRenderer(inflater);
    }

    /**
     * Only the entry renderer receives the entry-type set; receipt, title and total rows do not
     * use it.
     */
    public void setEntryTypes(ServerEnumSet t) {
        this.receiptEntryRenderer.setEntryTypes(t);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Titles (1) and totals are not clickable, although areAllItemsEnabled reports every item as
     * enabled.
     */
    @Override
    public boolean isRenderedViewClickable(ReceiptSummaryItem item, int position) {
        // receipts (0) and receipt entries (3) are clickable
        return item.getType() == 0 || item.getType() == 3;
    }

    /**
     * This count has to cover every code that getRenderedViewType returns, because the type code
     * is passed straight through as the view type.
     */
    @Override
    public int getRenderedViewsTypeCount() {
        return 4;
    }

    @Override
    public int getRenderedViewType(ReceiptSummaryItem item, int position) {
        return item.getType();
    }

    @Override
    public View renderView(ReceiptSummaryItem item, int position, View contentView, ViewGroup parent) {
        View v;
        switch (item.getType()) {
            // Any type code other than 0, 1 and 3 is drawn as a category total, so an unexpected
            // code still gets a total row rather than no view.
            default:
                // category total
                v = contentView;
                if (v == null) {
                    v = inflater.inflate(R.layout.list_item_receipts_total, parent, false);
                }
                ((TextView) v.findViewById(R.id.li_rcpt_textview_total)).setText(item.totalAmount.getAmountHumanizedString());
                break;
            case 1:
                // category title
                v = contentView;
                if (v == null) {
                    v = inflater.inflate(R.layout.preference_category, parent, false);
                }
                ((TextView) v).setText(item.categoryName);
                break;
            case 0:
                v = receiptRenderer.renderView(item.receipt, position, contentView, parent);
                break;
            case 3:
                v = receiptEntryRenderer.renderView(item.receiptEntry, position, contentView, parent);
                break;
        }

        return v;
    }

    /**
     * Example with loadEntries true, where PO holds r1 (amount 10, entries e1 and e2) and r2
     * (amount 5, no entries), and every other category is empty: the list is ["PO", r1, e1, e2,
     * r2, total of 10 and 5], and overall is the sum of 10 and 5. Empty categories add nothing. An
     * empty input gives an empty list, and overall is Money.sum of an empty list.
     */
    public static CategorizeResult categorizeReceipts(List<Receipt> receipts, boolean loadEntries) {
        final ReceiptsSet rs = new ReceiptsSet(receipts);
        final ArrayList<ReceiptSummaryItem> data = new ArrayList<>();
        // Capacity is the number of receipts across all five categories, because each receipt adds
        // exactly one amount to the grand-total list.
        final ArrayList<Money> gl = new ArrayList<>(rs.po.size() + rs.equipment.size() +
                rs.materials.size() + rs.tools.size() + rs.parkings.size());
        boolean requiresPhotosFlag = false;

        if (!rs.po.isEmpty()) {
            data.add(new ReceiptSummaryItem("PO"));
            final ArrayList<Money> gr = new ArrayList<>(rs.po.size());
            for (Receipt r: rs.po) {
                // Once any receipt reports that a photo is required, the flag stays true and later
                // receipts are not asked. For the sequence false, true, false, the flag turns true
                // at the second receipt.
                if (!requiresPhotosFlag) {
                    requiresPhotosFlag = r.isPhotoCaptureRequired();
                }

                data.add(new ReceiptSummaryItem(r));
                gr.add(r.getAmount());
                gl.add(r.getAmount());

                if (loadEntries) {
                    for (ReceiptEntry re : r.getEntries()) {
                        data.add(new ReceiptSummaryItem(re));
                    }
                }
            }
            // The category total goes after the last receipt and its entries, so it closes its
            // section in the list.
            data.add(new ReceiptSummaryItem(Money.sum(gr, null)));
        }

        if (!rs.materials.isEmpty()) {
            data.add(new ReceiptSummaryItem("Materials"));
            final ArrayList<Money> gr = new ArrayList<>(rs.materials.size());
            for (Receipt r: rs.materials) {
                if (!requiresPhotosFlag) {
                    requiresPhotosFlag = r.isPhotoCaptureRequired();
                }

                data.add(new ReceiptSummaryItem(r));
                gr.add(r.getAmount());
                gl.add(r.getAmount());

                if (loadEntries) {
                    for (ReceiptEntry re : r.getEntries()) {
                        data.add(new ReceiptSummaryItem(re));
                    }
                }
            }
            data.add(new ReceiptSummaryItem(Money.sum(gr, null)));
        }

        if (!rs.equipment.isEmpty()) {
            data.add(new ReceiptSummaryItem("Equipment"));
            final ArrayList<Money> gr = new ArrayList<>(rs.equipment.size());
            for (Receipt r: rs.equipment) {
                if (!requiresPhotosFlag) {
                    requiresPhotosFlag = r.isPhotoCaptureRequired();
                }

                data.add(new ReceiptSummaryItem(r));
                gr.add(r.getAmount());
                gl.add(r.getAmount());

                if (loadEntries) {
                    for (ReceiptEntry re : r.getEntries()) {
                        data.add(new ReceiptSummaryItem(re));
                    }
                }
            }
            data.add(new ReceiptSummaryItem(Money.sum(gr, null)));
        }

        if (!rs.tools.isEmpty()) {
            data.add(new ReceiptSummaryItem("Tools"));
            final ArrayList<Money> gr = new ArrayList<>(rs.tools.size());
            for (Receipt r: rs.tools) {
                if (!requiresPhotosFlag) {
                    requiresPhotosFlag = r.isPhotoCaptureRequired();
                }

                data.add(new ReceiptSummaryItem(r));
                gr.add(r.getAmount());
                gl.add(r.getAmount());

                if (loadEntries) {
                    for (ReceiptEntry re : r.getEntries()) {
                        data.add(new ReceiptSummaryItem(re));
                    }
                }
            }
            data.add(new ReceiptSummaryItem(Money.sum(gr, null)));
        }

        if (!rs.parkings.isEmpty()) {
            data.add(new ReceiptSummaryItem("Parkings"));
            final ArrayList<Money> gr = new ArrayList<>(rs.parkings.size());
            for (Receipt r: rs.parkings) {
                if (!requiresPhotosFlag) {
                    requiresPhotosFlag = r.isPhotoCaptureRequired();
                }

                data.add(new ReceiptSummaryItem(r));
                gr.add(r.getAmount());
                gl.add(r.getAmount());

                if (loadEntries) {
                    for (ReceiptEntry re : r.getEntries()) {
                        data.add(new ReceiptSummaryItem(re));
                    }
                }
            }
            data.add(new ReceiptSummaryItem(Money.sum(gr, null)));
        }

        // The grand total sums every receipt of every category, not the category totals, which
        // gives the same amounts without rounding the totals twice.
        return new CategorizeResult(data, Money.sum(gl, null), rs, requiresPhotosFlag);
    }

    /**
     * Carries back the flat list for the adapter, the grand total, the ReceiptsSet used for
     * splitting, and the photo-requirement flag, all from a single pass.
     */
    public static final class CategorizeResult {

        public final ArrayList<ReceiptSummaryItem> summaryList;
        public final Money overall;
        public final ReceiptsSet receiptsSet;
        public final boolean requiresPhotos;

        protected CategorizeResult(ArrayList<ReceiptSummaryItem> summaryList, Money overall, ReceiptsSet receiptsSet, boolean requiresPhotos) {
            this.summaryList = summaryList;
            this.overall = overall;
            this.receiptsSet = receiptsSet;
            this.requiresPhotos = requiresPhotos;
        }
    }
}
