package opl.tnt.donate.model;

/**
 * The weather held by SharedResources. Nothing fills it yet, so it has no members.
 */
public class Weather {
}
