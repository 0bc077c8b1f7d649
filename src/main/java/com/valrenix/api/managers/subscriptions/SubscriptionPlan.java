package com.valrenix.api.managers.subscriptions;

/**
 * The plans the paywall offers. The type is the store's product id of the plan.
 */
public enum SubscriptionPlan {

    YEARLY("yearly"),
    MONTHLY("monthly");

    private final String type;

    SubscriptionPlan(String type) {

        this.type = type;
    }

    public String getType() {

        return type;
    }

    /**
     * The plan of a store product id, or null for another product.
     */
    public static SubscriptionPlan fromSku(String sku) {

        for (SubscriptionPlan plan : values()) {

            if (plan.type.equals(sku)) {

                return plan;
            }
        }

        return null;
    }

    /**
     * The plan named by its product id or its name in any case, or null.
     */
    public static SubscriptionPlan fromString(String value) {

        for (SubscriptionPlan plan : values()) {

            if (plan.type.equals(value) || plan.name().equalsIgnoreCase(value)) {

                return plan;
            }
        }

        return null;
    }
}
