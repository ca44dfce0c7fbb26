/*
 * Outcomes of a database import, each turned into a toast by onPostExecute.
 */
package ru.alvelia.android.task;

enum RetrieveResult {
  RESULT_OK,
  RESULT_ERROR,
  RESULT_GOOGLE_DRIVE_ERROR,
  RESULT_NOT_ALVELIA_DB
}
