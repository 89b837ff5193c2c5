/*
 * Names for the event_person table, which links persons to events with a role in type. The
 * OCCUPATION enum maps each role to its stored type string and to a string resource. The builders
 * return DBQueryTask queries for a person's events and for an event's persons in one role.
 */
package com.valtavia.conference.db.model;

import com.valtavia.conference.R;
import com.valtavia.conference.db.DBQueryTask;

import java.util.HashMap;
import java.util.Map;

public class EventPerson extends AbstractModel {

    public static final String TABLE = "event_person";

    public static final String EVENT_ID = "event_id";
    public static final String PERSON_ID = "person_id";
    public static final String TYPE = "type";

    public static final String JOIN_COMPLETE =
            "person LEFT JOIN event_person ON person._id = event_person.person_id"
            + " LEFT JOIN event ON event._id = event_person.event_id";

    /**
     * The %s placeholder is filled by String.format with the occupation value, so the role filter
     * becomes part of the join condition.
     */
    public static final String JOIN_BY_OCCUPATION =
            "event LEFT JOIN event_person ON event._id = event_person.event_id"
            + " AND event_person.type = '%s'"
            + " LEFT JOIN person ON event_person.person_id = person._id";

    public enum OCCUPATION{
        CHAIR,
        ORGANIZER,
        SPEAKER
        ;

        /**
         * OCCUPATION_VALUES maps each constant to the string stored in event_person.type, and
         * OCCUPATION_TEXTS maps that string to a string resource id.
         */
        private static final Map<OCCUPATION, String> OCCUPATION_VALUES = new HashMap<OCCUPATION, String>();
        private static final Map<String, Integer> OCCUPATION_TEXTS = new HashMap<String, Integer>();
        static {
            OCCUPATION_VALUES.put(CHAIR, "chair");
            OCCUPATION_VALUES.put(ORGANIZER, "organizer");
            OCCUPATION_VALUES.put(SPEAKER, "speaker");
            // Keys are taken from OCCUPATION_VALUES so that both maps agree on the same strings.
            OCCUPATION_TEXTS.put(OCCUPATION_VALUES.get(CHAIR), R.string.details_occupation_chair);
            OCCUPATION_TEXTS.put(OCCUPATION_VALUES.get(ORGANIZER), R.string.details_occupation_organizer);
            OCCUPATION_TEXTS.put(OCCUPATION_VALUES.get(SPEAKER), R.string.details_occupation_speaker);
        }

        public static String getValue(OCCUPATION occupation) {return OCCUPATION_VALUES.get(occupation);}
        /**
         * The lookup's Integer is unboxed, so a value absent from the map gives null and throws
         * NullPointerException.
         */
        public static int getText(String value) {return OCCUPATION_TEXTS.get(value);}
    };

    public static DBQueryTask createGetEventsByPersonTask(String personId) {
        // The IS NOT NULL test drops the row the LEFT JOIN yields for a person who has no events.
        // The events are listed by start time.
        return new DBQueryTask(true
                , JOIN_COMPLETE
                , new String[] {
                "person." + AbstractModel.ID + " AS " + AbstractModel.ID
                , "person.firstname || ' ' || person.lastname AS " + AuthorPaper.NAME
                , "person.affiliation AS affiliation"
                , EventPerson.TABLE + "." + EventPerson.EVENT_ID + " AS " + EventPerson.EVENT_ID
                , EventPerson.TABLE + "." + EventPerson.TYPE + " AS " + EventPerson.TYPE
                , Event.TABLE + "." + Event.TITLE
                , Event.TABLE + "." + Event.TIME_TEXT
                , Event.TABLE + "." + Event.LOCATION
                , Event.TABLE + "." + Event.IN_SCHEDULE
        }
                , "person." + AbstractModel.ID + " =  ? " + " AND "
                + EventPerson.TABLE + "." + EventPerson.EVENT_ID + " IS  NOT  NULL "
                , new String[]{personId}
                , null
                , null
                , Event.TABLE + "." + Event.START_TIME + " ASC "
                , null
        );
    }

    public static DBQueryTask createGetPersonsByEventTask(String eventId, OCCUPATION occupation) {
        // The role is applied twice: once in the join text and once as a bound WHERE argument. The
        // WHERE test also drops events that have no person in that role, which the LEFT JOIN alone
        // would keep. Results are sorted by last name, then first name.
        return new DBQueryTask(true
                , String.format(JOIN_BY_OCCUPATION, OCCUPATION.getValue(occupation))
                , new String[] {
                EventPerson.PERSON_ID
                , "firstname"
                , "lastname"
                , "affiliation"
        }
                , Event.TABLE + "." + AbstractModel.ID + " =  ? " + " AND "
                + EventPerson.TABLE + "." + EventPerson.TYPE + " =  ? "
                , new String[]{eventId, OCCUPATION.getValue(occupation)}
                , null
                , null
                , "person.lastname, "
                + "person.firstname"
                , null
        );
    }
}
