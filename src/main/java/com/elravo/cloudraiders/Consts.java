package com.elravo.cloudraiders;

/**
 * Billing constants: which store namespace this build sells through, and the purchase states
 * kept by PurchaseDatabase.
 */
public class Consts
{
    /** Store namespace of the build; Tmarket and Shanda builds do not sell through NewBilling. */
    public enum NamespaceType
    {
        /**
         * Ordinals 0, 1, 2 match the store's purchaseState numbers, so new states go only at the
         * end.
         */
        NAMESPACE_REGULAR,
        NAMESPACE_TMARKET,
        NAMESPACE_SHANDA
    }

    /**
     * Only the regular namespace sells through NewBilling.
     */
    public static NamespaceType namespaceType = NamespaceType.NAMESPACE_REGULAR;

    /**
     * State of a purchase as the store reports it (its "purchaseState" number is the ordinal).
     * PurchaseDatabase saves the ordinal, so the order must stay.
     */
    public enum PurchaseState
    {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * An index outside 0..2 gives CANCELED, e.g. 3 gives CANCELED, so an unknown state is
         * never taken as paid.
         */
        public static PurchaseState valueOf(int index)
        {
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length)
                return CANCELED;
            return values[index];
        }
    }
}
