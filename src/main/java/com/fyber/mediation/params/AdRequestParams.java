/*
 * Holds request parameters in two lazily created maps. One holds string values; the other holds
 * objects and comes with a StringMapView created over it at the same time. put and putObjectParam
 * ignore empty keys. get returns the raw object value, while getParam and getOrDefault also check
 * its type.
 */
package com.fyber.mediation.params;

import com.fyber.requesters.request.RequestParams;
import com.fyber.utils.MapUtils;
import com.fyber.utils.StringMapView;
import com.fyber.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AdRequestParams
  implements RequestParams
{

  public static String AD_ID_KEY = "AD_ID";
  private Map<String,String> stringParams;
  private Map<String,Object> objectParams;
  /**
   * Created in getObjectParams together with objectParams, so it is non-null whenever objectParams
   * is.
   */
  private Map<String,String> objectParamsView;

  @Override
  public final String getEndpoint()
  {
    return "";
  }

  @Override
  public final RequestParams put(String key, Object value)
  {
    putObjectParam(key, value);
    return this;
  }

  public final Map<String,String> getStringParams()
  {
    // Null until the first putStringParam.
    return stringParams;
  }
  
  // Created on first use, together with the string view over it
  public final Map<String,Object> getObjectParams()
  {
    if(objectParams == null)
    {
      objectParams = new HashMap<>();
      objectParamsView = new StringMapView(objectParams);
    }
    return objectParams;
  }

  public final Map<String,String> getObjectParamsView()
  {
    // Before any object is stored, or when the map is empty, callers get an immutable empty map
    // instead of the view.
    if (MapUtils.isNotEmpty(objectParams))
    {
        return objectParamsView;
    } else
    {
        return Collections.emptyMap();
    }
  }

  @Override
  public final <T> T get(String key)
  {
    Map<String,Object> params = objectParams;
    if (params != null)
    {
        // The cast is unchecked; a wrong T only fails when the caller assigns the result.
        return (T) params.get(key);
    } else
    {
        return null;
    }
  }

  public final <T> T getParam(String key, Class<T> clazz)
  {
    if (MapUtils.isNotEmpty(objectParams))
    {
        Object obj = objectParams.get(key);
        // A stored Integer 5 is returned for Number.class but gives null for String.class, and a
        // stored null also gives null.
        if (obj != null && clazz.isAssignableFrom(obj.getClass()))
        {
            return clazz.cast(obj);
        }
    }
    return null;
  }

  public final AdRequestParams putObjectParam(String key, Object value)
  {
    // Keys failing StringUtils.isNotEmpty are dropped without error, while null values are stored.
    if (StringUtils.isNotEmpty(key))
        getObjectParams().put(key, value);
    return this;
  }

  @Override
  public final <T> T getOrDefault(String key, Class<T> clazz, T obj)
  {
    Object dst;
    // The default is returned when the key is missing, holds null or holds a value of another
    // type.
    if ((dst = getParam(key, clazz)) != null)
        return (T) dst;
    else
        return obj;
  }

  public final AdRequestParams putStringParam(String key, String value)
  {
    // Unlike object params, string keys are not checked.
    if (stringParams == null)
        stringParams = new HashMap<>();
    stringParams.put(key, value);
    return this;
  }
  
}
