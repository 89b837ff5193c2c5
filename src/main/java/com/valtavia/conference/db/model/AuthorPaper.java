/*
 * Names for the author_papers table, plus builders that return DBQueryTask queries over papers,
 * their authors and persons. The two join strings are passed as the table argument. JOIN_PERSON
 * attaches a person to each author_papers row, and JOIN_COMPLETE starts from paper, so papers
 * without authors still yield rows with null person columns.
 */
package com.valtavia.conference.db.model;

import com.valtavia.conference.db.DBQueryTask;
import com.valtavia.conference.util.Util;

public class AuthorPaper extends AbstractModel {

    public static final String TABLE = "author_papers";

    public static final String PERSON_ID = "person_id";
    public static final String PAPER_ID = "paper_id";
    public static final String NUMBER_IN_PAPER = "number_in_paper";

    public static final String JOIN_PERSON =
            "author_papers LEFT JOIN person ON person._id = author_papers.person_id";

    public static final String JOIN_COMPLETE =
            "paper LEFT JOIN author_papers ON paper._id = author_papers.paper_id"
            + " LEFT JOIN person ON person._id = author_papers.person_id";


    /**
     * Alias for the full name built as firstname, a space and lastname; EventPerson reuses it for
     * the same purpose.
     */
    public static final String NAME = "name";

    public static DBQueryTask createGetPapersByAuthorTask(String authorId) {
        // Lists the papers of one person, sorted by title without regard to letter case.
        return new DBQueryTask(true
                , JOIN_COMPLETE
                , new String[]{
                "person.firstname || ' ' || person.lastname AS " + AuthorPaper.NAME,
                "person.affiliation AS affiliation",
                "paper." + AbstractModel.ID + " AS " + AbstractModel.ID,
                "paper.title AS title",
                "authors_names",
                "in_schedule",
                "in_readlist",
                "winner",
                "nominee",
                "host"
        }
                , "person." + AbstractModel.ID + " =  ? "
                , new String[]{authorId}
                , null
                , null
                , "paper.title COLLATE  NOCASE  ASC "
                , null
        );
    }

    public static DBQueryTask createGetPapersBySearchTask(String query, String order, String extraCondition) {

        // A null or empty extraCondition adds nothing. Otherwise it is appended verbatim after
        // AND, so "winner = 1" gives "(...) AND winner = 1".
        String additionalCondition = !Util.isNotNullOrEmpty(extraCondition) ? "" : " AND " + extraCondition;
        // The parentheses keep the three OR tests together before the extra condition. The query
        // is wrapped in % and bound three times, so it matches anywhere in the title, the type or
        // the full name. Grouping by paper.title reduces the one-row-per-author join to one row
        // per title.
        return new DBQueryTask(true
                , JOIN_COMPLETE
                , new String[]{
                "paper." + AbstractModel.ID + " AS " + AbstractModel.ID,
                "paper.title AS title",
                "authors_names",
                "event_title",
                Event.LOCATION,
                "in_schedule",
                "winner",
                "nominee",
                "host",
                "lastname"
        }
                , "("
                + "paper.title LIKE  ? "
                + " OR "
                + "paper.type LIKE  ? "
                + " OR "
                + "(person.firstname"
                + " || ' ' || "
                + "person.lastname) LIKE  ? "
                + ")"
                + additionalCondition
                , new String[]{'%' + query + '%', '%' + query + '%', '%' + query + '%'}
                , "paper.title"
                , null
                , order
                , null
        );

    }

    public static DBQueryTask createGetAuthorsByPaperTask(String paperId) {
        // Lists a paper's authors in the order of their number_in_paper position.
        return new DBQueryTask(true
                , JOIN_PERSON
                , new String[] {
                "person." + AbstractModel.ID + " AS " + AbstractModel.ID
                , "person.firstname || ' ' || person.lastname AS " + AuthorPaper.NAME
                , "person.affiliation AS affiliation"
        }
                , PAPER_ID + " =  ? "
                , new String[]{paperId}
                , null
                , null
                , NUMBER_IN_PAPER +" ASC "
                , null
        );
    }
}
