package app.quiz

/**
 * One answer given in a quiz session: reviewedQuestionInSession is 1 when it was correct, else 0.
 */
class QuestionResult {

    var reviewedQuestionInSession: Long = 0L
}
