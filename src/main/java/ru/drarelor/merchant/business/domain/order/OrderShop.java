package ru.drarelor.merchant.business.domain.order;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A shop order written as JSON in a payment description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderShop {
}
