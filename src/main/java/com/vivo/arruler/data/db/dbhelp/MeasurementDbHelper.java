/*
 * Keeps an in-memory list of measurement entities that mirrors the database table. queryHistory
 * rebuilds the list from the table, while insert, delete and update change the table first and
 * touch the list only if the database call did not throw. All of them lock on the class, and
 * getAll hands out the live list itself.
 */
package com.vivo.arruler.data.db.dbhelp;

import com.vivo.arruler.core.executor.ExecutorHelper;
import com.vivo.arruler.core.util.DateFormatter;
import com.vivo.arruler.core.util.ListUtils;
import com.vivo.arruler.data.db.entity.MeasurementEntity;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeasurementDbHelper {
    /**
     * A copy-on-write list lets readers iterate while a writer changes it, because each iterator
     * works on a snapshot, so the removal inside the delete loop is allowed.
     */
    private static volatile List<MeasurementEntity> items = new CopyOnWriteArrayList<>();

    public static List<MeasurementEntity> getAll() {
        return items;
    }

    public static List<MeasurementEntity> queryAll() {
        return getAll();
    }


    public static synchronized List<MeasurementEntity> queryHistory() {
        // Cleared before loading, so a failing or null load leaves the list empty rather than
        // stale.
        items.clear();
        try {
            List<MeasurementEntity> data =
                    DatabaseHolder.getSession().getMeasurementEntityDao().loadAll();
            if (data != null) {
                items.addAll(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    // stores the measurement saved now, with the lengths of its lines ("12,30")
    public static void insert(final String pointLength) {
        // Taken on the caller's thread, so the stored time is that of the call, not of when the
        // Runnable runs.
        final long time = System.currentTimeMillis();
        ExecutorHelper.execute(new Runnable() {
            @Override
            public void run() {
                MeasurementEntity arItem = new MeasurementEntity(time, 0, DateFormatter.format(time, "yyyyMMdd_HHmmss"),
                        null, "", pointLength, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
                // Locks the same monitor as the synchronized methods, so this write cannot
                // interleave with a reload, delete or update.
                synchronized (MeasurementDbHelper.class) {
                    try {
                        DatabaseHolder.getSession().getMeasurementEntityDao().insert(arItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    items.add(arItem);
                }
            }
        });
    }

    public static synchronized void deleteById(long id) {
        try {
            DatabaseHolder.getSession().getMeasurementEntityDao().deleteByKey(id);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (!ListUtils.isEmpty(items)) {
            Iterator<MeasurementEntity> iterator = items.iterator();
            while (iterator.hasNext()) {
                MeasurementEntity arItem = iterator.next();
                // Entries are matched by comparing getTime() with the given key, and only the
                // first match is removed.
                if (arItem.getTime() == id) {
                    items.remove(arItem);
                    break;
                }
            }
        }
    }


    public static synchronized boolean update(MeasurementEntity arItem) {

        if (arItem == null) {
            return false;
        }
        try {
            // update database
            DatabaseHolder.getSession().getMeasurementEntityDao().update(arItem);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        replaceItem(arItem);

        return true;
    }

    /**
     * Keeps the list order: for times [5, 7, 9] and an updated item with time 7, position becomes
     * 1, the old entry is removed and the new one goes back at index 1; an unknown time is
     * appended. Only called from the synchronized update.
     */
    private static void replaceItem(MeasurementEntity arItem) {
        if (arItem != null) {
            int position = -1;
            for (MeasurementEntity item : items) {
                if (item.getTime() == arItem.getTime()) {
                    position = items.indexOf(item);
                    items.remove(item);
                    break;
                }
            }
            if (position >= 0) {
                items.add(position, arItem);
            } else {
                items.add(arItem);
            }
        }
    }
}
