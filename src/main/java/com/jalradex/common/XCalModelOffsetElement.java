/*
 * Pairs a model name with an element symbol. The constructor's non-empty checks are Java asserts,
 * so they run only when assertions are enabled.
 */
package com.jalradex.common;

import org.apache.commons.lang.StringUtils;

public class XCalModelOffsetElement
{
    public XCalModelOffsetElement(String modelName, String elementSymbol)
    {
        assert !StringUtils.isEmpty(modelName);
        assert !StringUtils.isEmpty(elementSymbol);

        this.modelName = modelName;
        this.elementSymbol = elementSymbol;
    }

    public String modelName;
    public String elementSymbol;
}
