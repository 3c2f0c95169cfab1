// Stand-in: no registry serves the xiot library.
package cn.geekcity.xiot.utils.future;

import io.vertx.core.CompositeFuture;
import io.vertx.core.Future;

import java.util.List;

public class FutureMerger {
    /**
     * Every result in order, or the first failure.
     */
    public static <T> Future<List<T>> merge(List<Future<T>> futures) {
        return Future.all(futures).map(CompositeFuture::list);
    }
}
