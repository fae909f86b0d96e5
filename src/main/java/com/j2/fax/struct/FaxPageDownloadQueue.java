package com.j2.fax.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Pages of faxes waiting to be downloaded for the viewer, and the pages being downloaded now. High
 * priority pages (the ones the user is looking at) are handed out before low priority ones
 * (pages fetched ahead); within a priority the order is first in, first out.
 */
public class FaxPageDownloadQueue {

    public static class FaxPage {
        private final String faxId;
        private final int pageNum;
        private boolean lowPriority;

        public FaxPage(String faxId, int pageNum, boolean lowPriority) {
            this.faxId = faxId;
            this.pageNum = pageNum;
            this.lowPriority = lowPriority;
        }

        public String getFaxId() {
            return faxId;
        }

        public int getPageNum() {
            return pageNum;
        }

        public boolean isLowPriority() {
            return lowPriority;
        }

        public void setLowPriority(boolean lowPriority) {
            this.lowPriority = lowPriority;
        }

        boolean isPage(String faxId, int pageNum) {
            return this.pageNum == pageNum && this.faxId != null && this.faxId.equals(faxId);
        }

        @Override
        public String toString() {
            return faxId + ":" + pageNum + (lowPriority ? "(low)" : "");
        }
    }

    private final LinkedList<FaxPage> queue = new LinkedList<FaxPage>();
    private final ArrayList<FaxPage> inProgress = new ArrayList<FaxPage>();

    /**
     * Queues the page. A page already being downloaded is not queued again; a page already queued
     * keeps its place and is raised to high priority when the new request is high priority.
     */
    public synchronized void add(FaxPage page) {
        if (page == null || isInProgress(page.getFaxId(), page.getPageNum())) {
            return;
        }
        FaxPage queued = find(queue, page.getFaxId(), page.getPageNum());
        if (queued == null) {
            queue.add(page);
        } else if (!page.isLowPriority()) {
            queued.setLowPriority(false);
        }
    }

    /**
     * Takes the next page to download out of the queue and marks it as in progress.
     * @return the page, or null when nothing is queued
     */
    public synchronized FaxPage startNext() {
        FaxPage next = null;
        for (FaxPage page : queue) {
            if (!page.isLowPriority()) {
                next = page;
                break;
            }
        }
        if (next == null) {
            next = queue.peekFirst();
        }
        if (next != null) {
            queue.remove(next);
            inProgress.add(next);
        }
        return next;
    }

    /**
     * Marks the page as done, whether it was being downloaded or still queued.
     * @return the page that was removed, or null when it was neither in progress nor queued
     */
    public synchronized FaxPage finished(String faxId, int pageNum) {
        FaxPage page = find(inProgress, faxId, pageNum);
        if (page != null) {
            inProgress.remove(page);
        }
        FaxPage queued = find(queue, faxId, pageNum);
        if (queued != null) {
            queue.remove(queued);
        }
        return page != null ? page : queued;
    }

    public synchronized boolean isInProgress(String faxId, int pageNum) {
        return find(inProgress, faxId, pageNum) != null;
    }

    public synchronized boolean isQueued(String faxId, int pageNum) {
        return find(queue, faxId, pageNum) != null;
    }

    /**
     * Sets the priority of every queued page, e.g. to low before the pages around a newly shown
     * page are queued with high priority.
     */
    public synchronized void setAllPriority(boolean lowPriority) {
        for (FaxPage page : queue) {
            page.setLowPriority(lowPriority);
        }
    }

    public synchronized int getQueuedCount() {
        return queue.size();
    }

    public synchronized int getInProgressCount() {
        return inProgress.size();
    }

    /**
     * Drops the queued pages and forgets the downloads in progress.
     */
    public synchronized void clear() {
        queue.clear();
        inProgress.clear();
    }

    private static FaxPage find(Iterable<FaxPage> pages, String faxId, int pageNum) {
        Iterator<FaxPage> it = pages.iterator();
        while (it.hasNext()) {
            FaxPage page = it.next();
            if (page.isPage(faxId, pageNum)) {
                return page;
            }
        }
        return null;
    }

    @Override
    public synchronized String toString() {
        return "queued=" + queue + " inProgress=" + inProgress;
    }
}
