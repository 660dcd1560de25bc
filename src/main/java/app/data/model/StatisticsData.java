/*
 * Filled field by field from the board-stat reply by ForumService.getStatistics.
 */
package app.data.model;

/**
 * The board's counts; null where the server sent none.
 */
public class StatisticsData {
    public Integer totalThreads, totalPosts, totalMembers, activeMembers, totalOnline, guestOnline;
}
