/*
 * Orders LayerInfoRow objects by theme, then by application schema, then by a final key chosen at
 * construction. The final key is layer name (the default), title, or title translated through the
 * given MessageResources. The type parameter is not checked: compare casts both arguments to
 * LayerInfoRow, so any other element type throws ClassCastException.
 */
package com.esri.a4i.soe.view.config.addin;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.common.LayerInfoRow;

import java.util.Comparator;

public class INSPIRELayerComparator<T> implements Comparator<T> {

    public static final int DEC_TITLE = 0;
    public static final int DEC_NAME = 1;
    public static final int DEC_TITLE_TRANSLATED = 2;

    private int finalDecision = DEC_NAME;
    /**
     * Used only for the translated-title key; the no-argument constructor leaves it null.
     */
    private MessageResources messages;

    public INSPIRELayerComparator()
    {
    }

    public INSPIRELayerComparator(int decisionType, MessageResources messages) {
        finalDecision = decisionType;
        this.messages = messages;
    }

    @Override
    public int compare(T o1, T o2) {
        final LayerInfoRow first = (LayerInfoRow) o1;
        final LayerInfoRow second = (LayerInfoRow) o2;

        int result = first.getTheme().compareTo(second.getTheme());

        if (result != 0) {
            return result;
        }

        result = first.getAppSchema().compareTo(second.getAppSchema());

        if (result != 0) {
            return result;
        }

        if (finalDecision == DEC_NAME) {
            return first.getLayerName().compareTo(second.getLayerName());
        } else if (finalDecision == DEC_TITLE) {
            return first.getLayerTitle().compareTo(second.getLayerTitle());
        } else if (finalDecision == DEC_TITLE_TRANSLATED) {
            return
                first.getLayerTitleTranslated(messages).compareTo(
                    second.getLayerTitleTranslated(messages));
        }
        // A decision value that is none of the three constants makes rows equal once theme and
        // schema match.
        return 0;
    }
}
