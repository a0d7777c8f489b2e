package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;

import java.util.Map;

/**
 * Root table of the zxing route group, written by hand like the one arouter-compiler makes. */
public class ARouter$$Root$$zxing implements IRouteRoot {
  @Override
  public void loadInto(Map<String, Class<? extends IRouteGroup>> routes) {
    routes.put("zxing", ARouter$$Group$$zxing.class);
  }
}
