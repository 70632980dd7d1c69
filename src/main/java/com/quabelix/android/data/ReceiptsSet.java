/*
 * Sorts a list of receipts into five public per-section lists by each receipt's section, keeping
 * input order within each list, and reports whether all five lists are empty.
 */
package com.quabelix.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Receipts response wrapper, organizes receipts into sections.
 */
public class ReceiptsSet {
    public ReceiptsSet(List<Receipt> receipts) {
        for (int iReceipt = 0, nTotal = receipts.size(); iReceipt < nTotal; ++iReceipt) {
            Receipt currentReceipt = receipts.get(iReceipt);
            // A section with no case here is skipped, so such a receipt lands in no list and does
            // not count toward isEmpty.
            switch (currentReceipt.getSection()) {
                case PARKING:
                    this.parkings.add(currentReceipt);
                    break;
                case PO:
                    this.po.add(currentReceipt);
                    break;
                case TOOL:
                    this.tools.add(currentReceipt);
                    break;
                case EQUPIMENT:
                    this.equipment.add(currentReceipt);
                    break;
                case MATERIAL:
                    this.materials.add(currentReceipt);
                    break;
            }
        }
    }

    /**
     * Only the constructor fills these lists, but they are public and mutable, so callers can
     * still add or remove receipts afterwards.
     */
    public final ArrayList<Receipt> po = new ArrayList<>();
    public final ArrayList<Receipt> materials = new ArrayList<>();
    public final ArrayList<Receipt> equipment = new ArrayList<>();
    public final ArrayList<Receipt> tools = new ArrayList<>();
    public final ArrayList<Receipt> parkings = new ArrayList<>();

    /**
     * True only when every one of the five lists is empty, for example after building from an
     * empty input list.
     */
    public boolean isEmpty() {
        return materials.isEmpty() && equipment.isEmpty() && tools.isEmpty()
                && po.isEmpty() && parkings.isEmpty();
    }
}
