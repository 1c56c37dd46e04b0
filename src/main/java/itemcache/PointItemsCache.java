package itemcache;

import com.garbelix.tsh.pay.bean.GPCGameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The point items of the last load, for the whole game.
 */
public class PointItemsCache {

    public static volatile List<GPCGameItem> pointItems = new ArrayList<>();

    public static void updatePointItems(List<GPCGameItem> allItems) {
        pointItems = new ArrayList<>(allItems);
    }
}
