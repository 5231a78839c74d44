// Stand-in for Google Play Billing's com.android.billingclient.api.ProductDetails (not served here).
// Built from the product data file products.json (see BillingClient).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike Play Billing's ProductDetails, this stub has no getName, getTitle or getDescription, so
 * code that shows product names cannot read them from it.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    private ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails oneTime,
                           List<SubscriptionOfferDetails> offers) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTime;
        this.subscriptionOfferDetails = offers;
    }

    /** One product entry of products.json. */
    static ProductDetails fromJson(JSONObject json) throws JSONException {
        OneTimePurchaseOfferDetails oneTime = null;
        JSONObject price = json.optJSONObject("oneTimePurchaseOffer");
        if (price != null) {
            oneTime = new OneTimePurchaseOfferDetails(price.getString("formattedPrice"),
                    price.getLong("priceAmountMicros"), price.getString("priceCurrencyCode"));
        }
        List<SubscriptionOfferDetails> offers = null;
        JSONArray offersJson = json.optJSONArray("subscriptionOffers");
        if (offersJson != null) {
            offers = new ArrayList<>();
            for (int i = 0; i < offersJson.length(); i++) {
                JSONObject offer = offersJson.getJSONObject(i);
                List<PricingPhase> phases = new ArrayList<>();
                JSONArray phasesJson = offer.getJSONArray("pricingPhases");
                for (int j = 0; j < phasesJson.length(); j++) {
                    JSONObject phase = phasesJson.getJSONObject(j);
                    phases.add(new PricingPhase(phase.getString("formattedPrice"), phase.getLong("priceAmountMicros"),
                            phase.getString("priceCurrencyCode"), phase.getString("billingPeriod")));
                }
                offers.add(new SubscriptionOfferDetails(offer.getString("basePlanId"),
                        offer.isNull("offerId") ? null : offer.getString("offerId"),
                        offer.getString("offerToken"), new PricingPhases(phases)));
            }
        }
        return new ProductDetails(json.getString("productId"), json.getString("type"), oneTime, offers);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /** Null for subscriptions. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for one-time products. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + productId + ", " + productType + ")";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    /** A base plan (offerId null) or an offer on a base plan. */
    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, PricingPhases pricingPhases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /** Null for a base plan. */
        public String getOfferId() {
            return offerId;
        }

        /**
         * Play Billing's SubscriptionOfferDetails also has getOfferTags, which this stub leaves
         * out, so offers cannot be picked by tag here.
         */
        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /**
     * This stub has no getBillingCycleCount or getRecurrenceMode, unlike Play Billing's
     * PricingPhase, so how long a trial or intro phase lasts cannot be read here.
     */
    public static final class PricingPhase {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /** ISO 8601 period, e.g. "P1W", "P1M", "P1Y". */
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
